/*
 * Holds the recovery phrase screen's view ids, copied from the generated R.id entries under the
 * same names. They cover the phrase panel and its word grid, the six quiz choices, the quiz
 * feedback and the screen's buttons.
 */
package resources;

import com.landerix.zerion.android.R;

/** View ids of the recovery phrase screen. */
public final class TagIds {

    /**
     * Each choice has its own field because generated ids need not be consecutive, so no
     * arithmetic on choice_1 reaches the others.
     */
    public static final int choice_1 = R.id.choice_1;
    public static final int choice_2 = R.id.choice_2;
    public static final int choice_3 = R.id.choice_3;
    public static final int choice_4 = R.id.choice_4;
    public static final int choice_5 = R.id.choice_5;
    public static final int choice_6 = R.id.choice_6;
    public static final int close_button = R.id.close_button;
    public static final int copy_button = R.id.copy_button;
    public static final int done_button = R.id.done_button;
    public static final int phrase_panel = R.id.phrase_panel;
    public static final int quiz_feedback = R.id.quiz_feedback;
    public static final int quiz_panel = R.id.quiz_panel;
    public static final int quiz_progress = R.id.quiz_progress;
    public static final int quiz_question = R.id.quiz_question;
    public static final int show_phrase_button = R.id.show_phrase_button;
    public static final int verify_button = R.id.verify_button;
    /**
     * Same R.id.wallet_name value as the wallet_name constant in p6.TagIds, since both copy one
     * generated id.
     */
    public static final int wallet_name = R.id.wallet_name;
    public static final int word_grid = R.id.word_grid;
    public static final int word_index = R.id.word_index;
    public static final int word_text = R.id.word_text;

    private TagIds() {
    }
}
