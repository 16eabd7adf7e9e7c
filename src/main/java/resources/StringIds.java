/*
 * Copies the recovery phrase screen's string ids from the generated R class under their R names.
 * They cover the backup outcome, copying the phrase, and the word quiz.
 */
package resources;

import com.landerix.zerion.android.R;

/** Strings of the recovery phrase screen. */
public final class StringIds {

    public static final int backup_done = R.string.backup_done;
    public static final int backup_later = R.string.backup_later;
    public static final int backup_skipped = R.string.backup_skipped;
    public static final int copy_phrase_confirm = R.string.copy_phrase_confirm;
    public static final int copy_phrase_message = R.string.copy_phrase_message;
    public static final int copy_phrase_title = R.string.copy_phrase_title;
    public static final int phrase_copied = R.string.phrase_copied;
    public static final int phrase_unavailable = R.string.phrase_unavailable;
    public static final int phrase_verified = R.string.phrase_verified;
    /**
     * quiz_progress and quiz_question also appear under the same names as view ids in
     * resources.TagIds; the string and the view id are separate resource types with separate
     * values.
     */
    public static final int quiz_progress = R.string.quiz_progress;
    public static final int quiz_question = R.string.quiz_question;
    public static final int wrong_word = R.string.wrong_word;

    private StringIds() {
    }
}
