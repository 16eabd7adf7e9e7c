/*
 * Drives the vault through NavDrawerActivity under Robolectric as a user would: creating a wallet
 * and passing the backup quiz, skipping it, restoring from a phrase, opening and removing with a
 * password, meeting a corrupted key file, and copying the phrase. Every helper looks up the
 * fragment currently in R.id.fragment_container and finds views inside it. After each click or
 * confirm, the helpers idle the main looper so that posted work has run before the next assertion.
 * Dialog fields are filled in the order their EditTexts appear in the view tree.
 */
package com.landerix.zerion.android.vault.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.R;
import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/** The vault as a user drives it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    private NavDrawerActivity activity;

    @Before
    public void launch() {
        // The security provider is registered before the activity is set up, so it is already
        // present for anything the launch does.
        Security.addProvider(new AndroidKeyStoreStandIn());
        activity = Robolectric.setupActivity(NavDrawerActivity.class);
        // Runs the work posted during launch, so the first fragment is attached before a test
        // looks it up.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createShowsNumberedPhraseAndQuizMarksSaved() {
        List<String> words = create("Alpha", "pw");
        // create collects one word per grid cell that has a word_index and checks that the indexes
        // run 1, 2, 3 and so on, so 25 means numbered entries 1 to 25.
        assertEquals(25, words.size());
        assertEquals("Alpha", text(R.id.wallet_name));
        click(R.id.verify_button);
        // One wrong answer sends the quiz back to question 1, as the two assertions below show;
        // after that, three right answers in a row pass it.
        answer(words, false);
        assertEquals("Wrong word. Start again.", text(R.id.quiz_feedback));
        assertEquals("Question 1 of 3", text(R.id.quiz_progress));
        for (int i = 0; i < 3; i++) answer(words, true);
        assertEquals("Backup verified", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof XmrWalletFragment);
        ViewGroup list = (ViewGroup) view(R.id.wallet_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_name)).getText().toString());
        assertEquals("Monero", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_type)).getText().toString());
        // savedFlag loads the first listed wallet into the shared view model and reads its
        // backup-confirmed value, which passing the quiz sets to TRUE.
        assertEquals(Boolean.TRUE, savedFlag(0));
    }

    @Test
    public void skipRightAfterCreationMarksNotSaved() {
        create("Beta", "pw");
        click(R.id.close_button);
        assertTrue(shown() instanceof XmrWalletFragment);
        // Closing the phrase screen without taking the quiz leaves the stored flag FALSE, not
        // null.
        assertEquals(Boolean.FALSE, savedFlag(0));
    }

    @Test
    public void restoreFromPhraseOpensDetailAndBadInputIsRefused() {
        List<String> words = create("Gamma", "pw");
        click(R.id.close_button);
        // Option 0 is creation, with the fields label, password and confirmation; an empty
        // password is refused and no phrase screen opens.
        addWallet(0, "Delta", "", "");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        // The checksum word is one of the first 24; a word outside them cannot be it.
        List<String> bad = new ArrayList<>(words);
        // Every candidate missing from the first 24 words overwrites word 25 in turn, so the last
        // absent one wins; for example, if both "zoo" and "ability" are absent, word 25 becomes
        // "ability".
        for (String w : new String[] {"zoo", "abandon", "ability"}) {
            if (!words.subList(0, 24).contains(w)) bad.set(24, w);
        }
        // Option 1 is restore, with the fields name, phrase, height and password; a refused phrase
        // leaves the wallet list showing.
        addWallet(1, "Epsilon", String.join(" ", bad), "", "pw");
        assertEquals("Invalid recovery phrase", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof XmrWalletFragment);
        addWallet(1, "Restored", String.join(" ", words), "123", "pw2");
        assertTrue(shown() instanceof XmrWalletDetailFragment);
        List<String> texts = texts(shown().requireView());
        // texts walks the detail view depth-first, so this list is every TextView in layout order,
        // with the typed height 123 shown back and a zero balance.
        assertEquals(List.of("Restored", "Height: 123", "Balance: 0.000000000000 XMR"), texts);
    }

    @Test
    public void openChecksPasswordAndRemoveTakesWalletOff() {
        create("Zeta", "pw");
        click(R.id.close_button);
        View row = ((ViewGroup) view(R.id.wallet_list)).getChildAt(0);
        // Tapping a row asks for the wallet's password; a wrong one leaves the list in place.
        row.performClick();
        confirm("nope");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof XmrWalletFragment);
        row.performClick();
        confirm("pw");
        assertTrue(shown() instanceof XmrWalletDetailFragment);
        // Returns to the list and runs the pending work so the list fragment's view exists again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) view(R.id.wallet_list)).getChildAt(0).performLongClick();
        // A long press first asks for confirmation with no fields, then asks for the password; a
        // wrong password keeps the row.
        confirm();
        confirm("nope");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) view(R.id.wallet_list)).getChildCount());
        ((ViewGroup) view(R.id.wallet_list)).getChildAt(0).performLongClick();
        confirm();
        confirm("pw");
        assertEquals("Wallet removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) view(R.id.wallet_list)).getChildCount());
        assertEquals(View.VISIBLE, view(R.id.wallet_list_empty).getVisibility());
    }

    @Test
    public void brokenWalletIsDeletedWhenSelected() throws Exception {
        create("Theta", "pw");
        click(R.id.close_button);
        String id = vm().getWallets().getValue().get(0).id;
        // Overwrites the wallet's key file in the xmr folder under the app's files directory with
        // three bytes, so opening it fails.
        Files.write(new File(activity.getFilesDir(), "xmr/" + id + ".keys").toPath(), new byte[] {1, 2, 3});
        ((ViewGroup) view(R.id.wallet_list)).getChildAt(0).performClick();
        // No password prompt is filled here: selecting the corrupted wallet removes it from the
        // list directly.
        ShadowLooper.idleMainLooper();
        assertEquals("Wallet removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) view(R.id.wallet_list)).getChildCount());
    }

    @Test
    public void copyPutsPhraseOnClipboardUntilTimeout() {
        List<String> words = create("Eta", "pw");
        click(R.id.copy_button);
        // Copying asks for confirmation first; confirm with no fields only presses the positive
        // button.
        confirm();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(String.join(" ", words), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Advancing the main looper by 30 seconds runs the delayed clearing, after which the
        // clipboard holds no clip.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(clipboard.hasPrimaryClip());
    }

    /** Creates a wallet through the add dialog; returns the words of the phrase screen it opens. */
    private List<String> create(String label, String password) {
        // Passes the password twice, as the dialog's password and confirmation fields.
        addWallet(0, label, password, password);
        assertTrue(shown() instanceof XmrRecoveryPhraseFragment);
        List<String> words = new ArrayList<>();
        LinearLayout grid = (LinearLayout) view(R.id.word_grid);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView index = row.getChildAt(c).findViewById(R.id.word_index);
                // Cells with no word_index are skipped, so only numbered word cells are collected.
                if (index == null) continue;
                assertEquals(String.valueOf(words.size() + 1), index.getText().toString());
                words.add(((TextView) row.getChildAt(c).findViewById(R.id.word_text)).getText().toString());
            }
        }
        return words;
    }

    private void addWallet(int option, String... fields) {
        click(R.id.add_wallet_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the entry at position option in the add dialog's list: the tests use 0 for
        // creation and 1 for restore.
        dialog.getListView().performItemClick(null, option, option);
        ShadowLooper.idleMainLooper();
        confirm(fields);
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private void confirm(String... fields) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), inputs);
        // Texts go to the dialog's EditTexts in tree order; inputs beyond the given fields keep
        // their text, and more fields than inputs throws IndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) inputs.get(i).setText(fields[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the quiz's question, rightly or not. */
    private void answer(List<String> words, boolean right) {
        String question = text(R.id.quiz_question);
        // Deletes every non-digit and reads the rest as a 1-based word position; for example, a
        // question naming word 7 gives index 6.
        int index = Integer.parseInt(question.replaceAll("\\D", "")) - 1;
        String expected = words.get(index);
        for (int id : new int[] {R.id.choice_1, R.id.choice_2, R.id.choice_3, R.id.choice_4, R.id.choice_5, R.id.choice_6}) {
            Button b = (Button) view(id);
            // Clicks the first non-empty choice whose match with the expected word equals right:
            // the correct word for a right answer, any other word for a wrong one. Blank buttons
            // are passed over.
            if (b.getText().toString().equals(expected) == right && b.getText().length() > 0) {
                b.performClick();
                break;
            }
        }
        // Advancing 600 ms lets work the click posts with a delay of up to that long run before
        // the next read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private Boolean savedFlag(int row) {
        XmrViewModel vm = vm();
        // The row index picks a wallet id from the current list, and loading it updates
        // getBackupConfirmed for that wallet.
        vm.loadWallet(vm.getWallets().getValue().get(row).id);
        return vm.getBackupConfirmed().getValue();
    }

    private XmrViewModel vm() {
        // Gets the view model from the activity's store, so every call returns the same instance
        // for the same activity.
        return new ViewModelProvider(activity).get(XmrViewModel.class);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        // requireView throws if the shown fragment has no view yet, which makes a missing screen
        // fail loudly.
        return shown().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first and pre-order: a view's own text comes before its children's texts.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Same depth-first order as texts, so inputs are filled top to bottom as laid out.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
