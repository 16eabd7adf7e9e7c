/*
 * Shows a wallet's recovery phrase as a numbered two-column word grid and lets the user prove a
 * backup with a three-question quiz. onCreateView reads the wallet id, name and fromCreate flag
 * from the arguments, gets the phrase as a char array from the activity-scoped XmrViewModel,
 * splits it into words and binds the views; a null phrase closes the screen at once. Verification
 * swaps the phrase panel for the quiz panel, where startVerification, showNextQuestion and
 * onWordClicked walk quizIndices while quizStep counts correct answers, and a wrong pick restarts
 * with fresh positions. The leaving buttons, quiz completion and the null-phrase case all go
 * through closeAndNavigate, which wipes the phrase, word views and quiz state before navigating.
 * onDestroyView wipes again on any view teardown.
 */
package com.landerix.zerion.android.vault.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.fragment.BaseFragment;
import com.landerix.zerion.android.view.WrapRow;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import clipboard.ClipboardHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import resources.LayoutIds;
import resources.StringIds;
import resources.TagIds;

public class XmrRecoveryPhraseFragment extends BaseFragment {

    /**
     * Number of phrase positions asked in one run; all must be answered correctly in a row,
     * because a wrong answer starts a new run.
     */
    private static final int QUIZ_COUNT = 3;
    /**
     * Number of choice buttons: one holds the expected word and up to five hold other words from
     * the phrase.
     */
    private static final int CHOICE_COUNT = 6;

    @Inject ViewModelProvider.Factory viewModelFactory;
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with any fragment of the
     * same activity that asks for XmrViewModel.
     */
    private XmrViewModel viewModel;

    private String walletId = "";
    private String walletName = "";
    /**
     * Picks the navigation target in closeAndNavigate, and whether skipping marks the wallet
     * unsaved.
     */
    private boolean fromCreate;
    /**
     * Mirrors getBackupConfirmed; null values are stored as false.
     */
    private boolean confirmed;
    /**
     * Zero-filled and set to null by wipePhrase; words holds its whitespace-separated words and
     * has the same lifetime.
     */
    private char[] phraseChars;
    private String[] words;

    /**
     * Word text views made by populateWordGrid, kept so wipePhrase can blank them.
     */
    private final List<TextView> wordViews = new ArrayList<>();

    private View phrasePanel;
    private View quizPanel;
    private TextView progressText;
    private TextView questionText;
    private TextView feedbackText;
    private Button confirmButton;

    /**
     * Zero-based phrase positions for the current run, QUIZ_COUNT long; null when no quiz is
     * running.
     */
    private List<Integer> quizIndices;
    /**
     * Null means no question is active, which makes onWordClicked ignore taps.
     */
    private String expectedWord;
    /**
     * Number of correct answers in this run, which is also the index into quizIndices of the
     * question on screen.
     */
    private int quizStep;
    /**
     * Set after a correct tap until the next question appears, so taps during the 600 ms pause are
     * ignored.
     */
    private boolean answered;
    private final Button[] wordButtons = new Button[CHOICE_COUNT];

    /**
     * The arguments go into a Bundle that the fragment keeps; onCreateView reads them back with
     * defaults.
     */
    public static XmrRecoveryPhraseFragment newInstance(String walletId, String walletName, boolean fromCreate) {
        XmrRecoveryPhraseFragment fragment = new XmrRecoveryPhraseFragment();
        Bundle args = new Bundle();
        args.putString("walletId", walletId);
        args.putString("walletName", walletName);
        args.putBoolean("fromCreate", fromCreate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void injectInto(ActivityComponent component) {
        component.inject(this);
    }

    @Override
    public String getFragmentTag() {
        return "XmrRecoveryPhraseFragment";
    }

    // Hands the superclass a fresh bundle instead of the given one.
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // If there are no arguments, the defaults stay: empty id and name, and fromCreate false.
        if (args != null) {
            walletId = args.getString("walletId", "");
            walletName = args.getString("walletName", "");
            fromCreate = args.getBoolean("fromCreate", false);
        }

        viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(XmrViewModel.class);
        phraseChars = viewModel.getRecoveryPhrase(walletId);
        // A null phrase returns a bare View instead of the layout, so none of the view fields are
        // bound; that is why resetQuizState null-checks them.
        if (phraseChars == null) {
            showToast(getString(StringIds.phrase_unavailable));
            closeAndNavigate();
            return new View(requireContext());
        }
        words = splitWords(phraseChars);

        View view = inflater.inflate(LayoutIds.fragment_recovery_phrase, container, false);

        phrasePanel = view.findViewById(TagIds.phrase_panel);
        quizPanel = view.findViewById(TagIds.quiz_panel);
        progressText = view.findViewById(TagIds.quiz_progress);
        questionText = view.findViewById(TagIds.quiz_question);
        feedbackText = view.findViewById(TagIds.quiz_feedback);
        confirmButton = view.findViewById(TagIds.done_button);

        TextView walletNameText = view.findViewById(TagIds.wallet_name);
        walletNameText.setText(walletName);

        LinearLayout gridLayout = view.findViewById(TagIds.word_grid);
        populateWordGrid(inflater, gridLayout, words, wordViews);

        view.findViewById(TagIds.close_button).setOnClickListener(this::onSkipClicked);
        view.findViewById(TagIds.verify_button).setOnClickListener(this::onVerifyClicked);
        view.findViewById(TagIds.copy_button).setOnClickListener(this::onCopyClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        view.findViewById(TagIds.show_phrase_button).setOnClickListener(this::onShowPhraseClicked);

        // The ids are listed in button order so wordButtons[i] is choice i+1; the array must hold
        // CHOICE_COUNT ids.
        int[] buttonIds = {TagIds.choice_1, TagIds.choice_2, TagIds.choice_3,
                TagIds.choice_4, TagIds.choice_5, TagIds.choice_6};
        for (int i = 0; i < CHOICE_COUNT; i++) {
            wordButtons[i] = view.findViewById(buttonIds[i]);
            // Stops the framework saving view state for these buttons, whose text is a phrase word
            // while a quiz runs.
            wordButtons[i].setSaveEnabled(false);
            wordButtons[i].setOnClickListener(this::onWordClicked);
        }

        // Observed with the view's lifecycle owner, so the observer stops when the view is
        // destroyed.
        viewModel.getBackupConfirmed().observe(getViewLifecycleOwner(), confirmedState -> setConfirmed(confirmedState));
        viewModel.loadWallet(walletId);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the phrase on every view teardown, not only when closeAndNavigate runs.
        wipePhrase();
        super.onDestroyView();
    }

    private void onShowPhraseClicked(View v) {
        showPhrasePanel();
    }

    private void showPhrasePanel() {
        resetQuizState();
        quizPanel.setVisibility(View.GONE);
        phrasePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Overwrites every word and every phrase char before dropping the references, so the arrays
     * this fragment held no longer contain the phrase. A second call does nothing more, because
     * both arrays are null-checked and wordViews is emptied.
     */
    private void wipePhrase() {
        resetQuizState();
        clearViews(wordViews);
        if (words != null) {
            Arrays.fill(words, "");
        }
        words = null;
        if (phraseChars != null) {
            Arrays.fill(phraseChars, '\0');
        }
        phraseChars = null;
    }

    /**
     * Buttons are only blanked here; showNextQuestion sets their enabled and visibility states
     * again.
     */
    private void resetQuizState() {
        quizIndices = null;
        expectedWord = null;
        quizStep = 0;
        answered = false;

        for (Button wordButton : wordButtons) {
            if (wordButton != null) wordButton.setText("");
        }

        if (questionText != null) questionText.setText("");
        if (feedbackText != null) feedbackText.setText("");
    }
    private void onCopyClicked(View v) {
        showCopyConfirmDialog();
    }

    /**
     * The phrase is copied only if the user accepts this dialog; cancel does nothing.
     */
    private void showCopyConfirmDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.copy_phrase_title)
                .setMessage(StringIds.copy_phrase_message)
                .setPositiveButton(StringIds.copy_phrase_confirm, this::copyPhrase)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void copyPhrase(DialogInterface dialog, int which) {
        // Returns without copying once wipePhrase has nulled the phrase; otherwise ClipboardHelper
        // gets it with a 30000 ms, that is 30 second, timeout.
        if (phraseChars == null) return;
        ClipboardHelper.copyWithTimeout(requireContext(), "", new String(phraseChars), 30000L);
        showToast(getString(StringIds.phrase_copied));
    }

    /**
     * The done and close buttons behave the same; only the done button's label follows the
     * confirmed state.
     */
    private void onConfirmClicked(View v) {
        onSkipOrConfirm();
    }

    private void onSkipClicked(View v) {
        onSkipOrConfirm();
    }

    private void onVerifyClicked(View v) {
        startVerification();
    }

    private void setConfirmed(Boolean val) {
        // The LiveData value may be null, which counts as not confirmed and shows backup_later.
        confirmed = val != null && val;
        confirmButton.setText(confirmed ? StringIds.backup_done : StringIds.backup_later);
    }

    private void onSkipOrConfirm() {
        // Only a newly created wallet whose backup is unconfirmed is marked unsaved. Leaving from
        // the detail path, or after confirmation, changes nothing.
        if (!confirmed && fromCreate) {
            viewModel.setWalletSaved(walletId, false);
            showToast(getString(StringIds.backup_skipped));
        }
        closeAndNavigate();
    }

    private void closeAndNavigate() {
        // Wipes before navigating, so the phrase is cleared whichever branch runs.
        wipePhrase();
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        // Pops back if there is a back stack. Otherwise it goes to the wallet list after creation,
        // or to this wallet's detail screen; for example, fromCreate with an empty stack opens
        // XmrWalletFragment.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            if (fromCreate) {
                navigateTo(XmrWalletFragment.newInstance());
            } else {
                navigateTo(XmrWalletDetailFragment.newInstance(walletId, walletName));
            }
        }
    }

    private void onWordClicked(View v) {
        // Ignores taps while a correct answer waits for the next question, when no question is
        // active, or from a view that is not a Button.
        if (answered || expectedWord == null || !(v instanceof Button)) return;
        CharSequence chosen = ((Button) v).getText();
        // A wrong pick restarts the whole quiz with new random positions. The feedback is set
        // after pickQuizIndices because showNextQuestion clears feedbackText.
        if (chosen == null || !expectedWord.equals(chosen.toString())) {
            pickQuizIndices();
            feedbackText.setText(StringIds.wrong_word);
            return;
        }

        answered = true;
        feedbackText.setText("");

        questionText.setText("✓");

        // Every choice button stays disabled until showNextQuestion re-enables those that hold a
        // word.
        for (Button wordButton : wordButtons) {
            wordButton.setEnabled(false);
        }

        // Incremented before the pause, so the delayed call either shows the next question or, at
        // quizStep 3 of 3, completes the quiz.
        quizStep++;

        // The 600 ms pause keeps the check mark visible; showNextQuestion returns early if the
        // fragment is detached or the phrase was wiped by then.
        v.postDelayed(this::showNextQuestion, 600);
    }

    /**
     * Restart path after a wrong answer. It needs at least QUIZ_COUNT words, which holds because a
     * quiz only begins through startVerification with seven or more; the panels are not touched
     * because the quiz panel is already showing.
     */
    private void pickQuizIndices() {
        if (words == null) return;
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < words.length; i++) indices.add(i);
        // A full shuffle, then the first three entries, gives three distinct positions; for
        // example, 25 words give three different indices in 0..24.
        Collections.shuffle(indices, new SecureRandom());
        quizIndices = new ArrayList<>(indices.subList(0, QUIZ_COUNT));
        quizStep = 0;
        showNextQuestion();
    }

    private void showNextQuestion() {
        // Returns quietly if no quiz runs, the phrase was wiped, or the fragment is detached,
        // which covers the delayed call from onWordClicked.
        if (quizIndices == null || words == null || !isAdded()) return;
        if (quizStep >= quizIndices.size()) {
            onQuizComplete();
            return;
        }
        int idx = quizIndices.get(quizStep);
        expectedWord = words[idx];
        // Both strings get 1-based numbers: the step as quizStep+1 of the total, and the position
        // as idx+1, so index 4 asks for word 5.
        progressText.setText(getString(StringIds.quiz_progress, quizStep + 1, quizIndices.size()));
        questionText.setText(getString(StringIds.quiz_question, idx + 1));
        feedbackText.setText("");

        List<String> choices = new ArrayList<>();
        choices.add(expectedWord);

        // Skips the asked position and any other position holding the same word, so a word that
        // repeats in the phrase never appears as a wrong choice.
        List<Integer> distractorIndices = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            if (i != idx && !words[i].equals(expectedWord)) {
                distractorIndices.add(i);
            }
        }
        Collections.shuffle(distractorIndices, new SecureRandom());
        // Stops at CHOICE_COUNT entries, the expected word plus five, and drops repeated
        // distractor text; seven distinct words give six candidates, of which five are used.
        for (int i = 0; i < distractorIndices.size() && choices.size() < CHOICE_COUNT; i++) {
            String w = words[distractorIndices.get(i)];
            if (!choices.contains(w)) choices.add(w);
        }
        // Without this shuffle the expected word would always sit on the first button.
        Collections.shuffle(choices, new SecureRandom());

        // Buttons beyond the available choices are blanked, disabled and made INVISIBLE, so they
        // keep their space instead of collapsing.
        for (int i = 0; i < CHOICE_COUNT; i++) {
            boolean hasChoice = i < choices.size();
            wordButtons[i].setText(hasChoice ? choices.get(i) : "");
            wordButtons[i].setEnabled(hasChoice);
            wordButtons[i].setVisibility(hasChoice ? View.VISIBLE : View.INVISIBLE);
        }
        // Cleared last, so taps count only once the new question is fully set up.
        answered = false;
    }

    private void startVerification() {
        // Needs at least seven words, enough for three quiz positions and six candidate distractor
        // positions; shorter phrases make the verify button do nothing.
        if (words == null || words.length < 7) return;
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < words.length; i++) indices.add(i);
        Collections.shuffle(indices, new SecureRandom());
        quizIndices = new ArrayList<>(indices.subList(0, QUIZ_COUNT));
        quizStep = 0;
        phrasePanel.setVisibility(View.GONE);
        quizPanel.setVisibility(View.VISIBLE);
        showNextQuestion();
    }

    /**
     * resetQuizState clears expectedWord, so no further taps register while the wallet is marked
     * saved and the screen closes.
     */
    private void onQuizComplete() {
        resetQuizState();
        viewModel.setWalletSaved(walletId, true);
        showToast(getString(StringIds.phrase_verified));
        closeAndNavigate();
    }

    private void showToast(String msg) {
        // Shows nothing when detached, because requireContext throws then; callers include paths
        // that run after the delayed question step.
        if (isAdded()) {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits on any whitespace without creating empty words. For example, "ab  cd" gives "ab" at
     * i=2 and "cd" at the end, and an empty or all-whitespace input gives an empty array.
     */
    private static String[] splitWords(char[] chars) {
        List<String> list = new ArrayList<>();
        int start = -1;
        int len = chars.length;
        // Runs to len inclusive and treats the end as whitespace, so the last word is flushed.
        for (int i = 0; i <= len; i++) {
            boolean isWs = i == len || Character.isWhitespace(chars[i]);
            if (isWs) {
                if (start >= 0) {
                    list.add(new String(chars, start, i - start));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Blanks each view's text, then empties the list so later wipes find nothing left.
     */
    static void clearViews(List<TextView> views) {
        for (TextView view : views) {
            view.setText("");
        }
        views.clear();
    }

    /**
     * Lays the words out two per row. Each row is a horizontal WrapRow with a bottom margin and a
     * divider as the gap between the two cards; for example, 25 words give 13 rows.
     */
    static void populateWordGrid(LayoutInflater inflater,
                                 LinearLayout gridLayout,
                                 String[] words,
                                 List<TextView> wordViews) {
        Context context = gridLayout.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, for example 16 px at density 2.0.
        int spacingPx = Math.round(8 * density);
        for (int i = 0; i < words.length; i += 2) {
            WrapRow rowLayout = new WrapRow(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, 0, 0, spacingPx);
            rowLayout.setLayoutParams(rlp);
            GradientDrawable divider = new GradientDrawable();
            divider.setSize(spacingPx, spacingPx);
            rowLayout.setDividerDrawable(divider);
            // SHOW_DIVIDER_MIDDLE puts the gap only between the two children, not at the row
            // edges.
            rowLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            rowLayout.addView(createWordView(inflater, rowLayout, i, words[i], wordViews));

            if (i + 1 < words.length) {
                rowLayout.addView(createWordView(inflater, rowLayout, i + 1, words[i + 1], wordViews));
            } else {
                // With an odd word count, the last row gets a weighted Space, so it still has a
                // second child in the second slot.
                View spacer = new Space(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, 1, 1f);
                rowLayout.addView(spacer, lp);
            }

            gridLayout.addView(rowLayout);
        }
    }

    private static View createWordView(LayoutInflater inflater, ViewGroup rowLayout,
                                       int index, String word, List<TextView> wordViews) {

        // Inflated with the row as parent but not attached, so layout params suit the row and the
        // caller does the addView.
        View card = inflater.inflate(LayoutIds.item_recovery_word, rowLayout, false);

        TextView indexText = card.findViewById(TagIds.word_index);
        // Shown 1-based, matching the numbering in the quiz question.
        indexText.setText(String.valueOf(index + 1));

        TextView wordText = card.findViewById(TagIds.word_text);
        wordText.setText(word);
        // Recorded so wipePhrase can blank this word later.
        wordViews.add(wordText);

        return card;
    }
}
