/*
 * Shows the wallets held by an activity-scoped view model and runs the create, restore, open and
 * remove flows through dialogs. onCreateView binds the view model, subscribes to its wallet, busy,
 * error, opened, created and removed streams, and then calls resetAll. Dialog confirm handlers
 * read the fields into char arrays and call the view model. Results come back through the
 * observers, which hide progress and then navigate or show a toast. Every dialog except the
 * progress one goes through trackDialog, so onDestroyView can close them along with the view.
 */
package com.landerix.zerion.android.vault.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.fragment.BaseFragment;
import com.landerix.zerion.android.vault.wallet.xmr.XmrError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import p6.LayoutIds;
import p6.StringIds;
import p6.TagIds;

import q7.AccessibilityAnnouncer;
import q7.BridgeSource;

import u7.WalletEntry;

public class XmrWalletFragment extends BaseFragment {
    /**
     * Fetched from the activity's ViewModelProvider, so any caller asking that activity's provider
     * for this class gets the same instance, and it outlives this fragment's view.
     */
    private XmrViewModel viewModel;

    private LinearLayout walletListContainer;
    private TextView emptyView;
    /**
     * At most one progress dialog is kept. showProgress replaces it and hideProgress dismisses it
     * and resets it to null. It is not tracked in openDialogs.
     */
    private Dialog progressDialog;

    /**
     * Holds the dialogs shown through trackDialog. Each one leaves the list when it is dismissed,
     * and dismissAllDialogs empties the list when the view is destroyed.
     */
    private final List<Dialog> openDialogs = new ArrayList<>();

    /**
     * Read in onCreateView, so injectInto must have run before the view is created.
     */
    @Inject ViewModelProvider.Factory viewModelFactory;

    public static XmrWalletFragment newInstance() {
        return new XmrWalletFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(XmrViewModel.class);

        View view = inflater.inflate(LayoutIds.fragment_xmr_wallet, container, false);

        walletListContainer = view.findViewById(TagIds.wallet_list);
        emptyView = view.findViewById(TagIds.wallet_list_empty);

        view.findViewById(TagIds.dashboard_button).setOnClickListener(v -> onDashboardClick(v));
        // The extra button is hidden on this screen; only the dashboard and add buttons get
        // listeners.
        view.findViewById(TagIds.extra_button).setVisibility(View.GONE);
        view.findViewById(TagIds.add_wallet_button).setOnClickListener(v -> onAddWalletClick(v));

        // Observers are tied to the view lifecycle, so they stop in onDestroyView and are added
        // again on the next onCreateView.
        observeViewModel();
        // Called on every view creation, and again by onWalletRemoved after a wallet is deleted.
        viewModel.resetAll();

        return view;
    }

    private void onDashboardClick(View v) {
        setFragmentOrNavigate(VaultDashboardFragment.newInstance());
    }

    private void onAddWalletClick(View v) {
        showAddOptions();
    }

    private void observeViewModel() {
        viewModel.getWallets().observe(getViewLifecycleOwner(), value -> renderWallets(value));
        viewModel.getBusy().observe(getViewLifecycleOwner(), value -> onProgressChanged(value));
        viewModel.getErrors().observe(getViewLifecycleOwner(), value -> onWalletError(value));
        viewModel.getOpened().observe(getViewLifecycleOwner(), value -> onWalletOpened(value));
        viewModel.getCreated().observe(getViewLifecycleOwner(), value -> onWalletCreated(value));
        viewModel.getRemoved().observe(getViewLifecycleOwner(), value -> onWalletRemoved(value));
    }

    private void onProgressChanged(Boolean working) {
        // A null value counts as not busy and hides the progress dialog.
        if (working != null && working) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private void onWalletError(BridgeSource<XmrError> error) {
        // A null wrapper or null content is ignored, so only an actual error hides progress and
        // shows a toast.
        XmrError errorValue = error == null ? null : error.getContent();
        if (errorValue != null) {
            hideProgress();
            showToast(toErrorMessage(errorValue));
        }
    }

    private void onWalletOpened(BridgeSource<String> opened) {
        // Ends the progress started in onPasswordConfirmed before moving to the detail screen.
        String id = opened == null ? null : opened.getContent();
        if (id != null) {
            hideProgress();
            openWalletDetail(id);
        }
    }

    private void onWalletCreated(BridgeSource<String> created) {
        String walletId = created == null ? null : created.getContent();
        if (walletId != null) {
            // The id is passed both as the wallet whose phrase is shown and as the key for the label
            // lookup. If no listed wallet id equals it, the label is empty.
            setFragmentOrNavigate(XmrRecoveryPhraseFragment.newInstance(walletId, findWalletLabel(walletId), true));
        }
    }

    private void onWalletRemoved(BridgeSource<String> removed) {
        String id = removed == null ? null : removed.getContent();
        // After the toast, resetAll is called again, as on view creation.
        if (id != null) {
            showToast(getString(StringIds.wallet_removed));
            viewModel.resetAll();
        }
    }

    private void onWalletClick(WalletEntry item, View v) {
        onWalletSelected(item);
    }

    /**
     * Returning true consumes the long press, so the row's click listener does not also fire.
     */
    private boolean onWalletLongClick(WalletEntry item, View v) {
        showRemoveDialog(item);
        return true;
    }

    private void openWalletDetail(String walletId) {
        // Falls back to the id when no wallet with that id is listed
        String label = walletId;
        // Uses the list's current value without waiting for an update. For example, id "a" listed
        // with label "Main" opens a detail screen titled "Main".
        List<WalletEntry> list = viewModel.getWallets().getValue();
        if (list != null) {
            for (WalletEntry e : list) {
                if (e.id.equals(walletId)) {
                    label = e.label;
                    break;
                }
            }
        }
        setFragmentOrNavigate(XmrWalletDetailFragment.newInstance(walletId, label));
    }

    /**
     * When the check returns false, progress is shown and the wallet is deleted without a prompt.
     * A RuntimeException from the check counts as valid, so the password dialog opens instead.
     */
    private void onWalletSelected(WalletEntry item) {
        boolean valid;
        try {
            valid = viewModel.isPasswordValid(item.id);
        } catch (RuntimeException e) {
            valid = true;
        }
        if (valid) {
            showOpenDialog(item);
        } else {
            showProgress();
            viewModel.deleteWallet(item.id);
        }
    }

    private void renderWallets(List<WalletEntry> items) {
        // Rows are rebuilt from scratch on every update, so no row from an earlier list remains.
        walletListContainer.removeAllViews();
        // A null list and an empty list both show the empty view and leave the container with no
        // rows.
        if (items == null || items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (WalletEntry item : items) {
            View row = inflater.inflate(LayoutIds.item_xmr_wallet, walletListContainer, false);
            ((TextView) row.findViewById(TagIds.wallet_name)).setText(item.label);
            ((TextView) row.findViewById(TagIds.wallet_type)).setText(item.type.getDisplayName());
            // Each row's listeners capture that row's own entry, so click and long click act on
            // the wallet shown.
            row.setOnClickListener(v -> onWalletClick(item, v));
            row.setOnLongClickListener(v -> onWalletLongClick(item, v));
            walletListContainer.addView(row);
        }
    }

    private void showAddOptions() {
        // The order matters: onAddOptionSelected maps index 0 to create and any other index to
        // restore.
        String[] options = { getString(StringIds.create_wallet), getString(StringIds.restore_wallet) };
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.add_wallet)
                .setItems(options, (d, which) -> onAddOptionSelected(d, which))
                .create();
        trackDialog(dialog).show();
    }

    private void onAddOptionSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            showCreateDialog();
        } else {
            showRestoreDialog();
        }
    }

    private void showCreateDialog() {
        LinearLayout layout = createDialogLayout();
        // The OK lambda captures these field references directly, so the fields need no view ids
        // to be found again.
        EditText nameField = addTextField(layout, getString(StringIds.hint_wallet_name), false);
        EditText pass = addTextField(layout, getString(StringIds.hint_password), true);
        EditText repeat = addTextField(layout, getString(StringIds.hint_repeat_password), true);

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.create_wallet)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) ->
                        onCreateWalletConfirmed(pass, repeat, nameField, d, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog).show();
    }

    private void onCreateWalletConfirmed(EditText pass,
                                         EditText repeat,
                                         EditText nameField,
                                         DialogInterface dialog,
                                         int which) {
        // readPassword also clears both fields, so the dialog holds no copy of the text after this
        // point.
        char[] password = readPassword(pass);
        char[] match = readPassword(repeat);
        // A name made only of spaces trims to empty and is rejected; "  Main " is passed on as
        // "Main".
        String name = nameField.getText().toString().trim();
        // The name is trimmed but the password is compared as typed, so trailing spaces count. On
        // success only the repeat copy is wiped. The password array itself is handed to
        // createWallet and left intact here.
        if (!name.isEmpty() && password.length != 0 && Arrays.equals(password, match)) {
            wipePassword(match);
            viewModel.createWallet(name, password);
        } else {
            showToast(getString(StringIds.error_invalid_password));
            wipePassword(password);
            wipePassword(match);
        }
    }

    private void showRestoreDialog() {
        LinearLayout layout = createDialogLayout();
        EditText nameField = addTextField(layout, getString(StringIds.hint_wallet_name), false);
        EditText mnemonic = addTextField(layout, getString(StringIds.hint_seed), false);
        mnemonic.setMinLines(3);
        mnemonic.setMaxLines(8);
        AccessibilityAnnouncer.configureInput(mnemonic, false);

        TextView restoreHeightNote = new TextView(requireContext());
        restoreHeightNote.setText(StringIds.restore_height_note);
        restoreHeightNote.setTextSize(12f);
        restoreHeightNote.setPadding(0, dpToPx(8), 0, 0);
        layout.addView(restoreHeightNote);

        EditText restoreHeightField = addTextField(layout, getString(StringIds.hint_restore_height), false);
        // Digits-only input. "120000" parses to 120000, while a value too large for a long throws
        // and stays 0.
        restoreHeightField.setInputType(InputType.TYPE_CLASS_NUMBER);

        EditText passwordField = addTextField(layout, getString(StringIds.hint_password), true);

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.restore_wallet)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) ->
                        onRestoreWalletConfirmed(mnemonic, passwordField, nameField, restoreHeightField, d, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog).show();
    }

    private void onRestoreWalletConfirmed(EditText mnemonic,
                                          EditText passwordField,
                                          EditText nameField,
                                          EditText restoreHeightField,
                                          DialogInterface dialog,
                                          int which) {
        char[] mnemonicValue = readPassword(mnemonic);
        char[] passwordValue = readPassword(passwordField);
        String label = nameField.getText().toString().trim();
        // An empty or unparsable number is treated as 0
        long restoreHeight = 0L;
        try {
            String restoreHeightText = restoreHeightField.getText().toString().trim();
            if (!restoreHeightText.isEmpty()) {
                restoreHeight = Long.parseLong(restoreHeightText);
            }
        } catch (NumberFormatException ignored) {
        }
        // On success both arrays go to restoreWallet unwiped. They are wiped here only when the
        // input is rejected.
        if (!label.isEmpty() && mnemonicValue.length != 0 && passwordValue.length != 0) {
            viewModel.restoreWallet(label, mnemonicValue, restoreHeight, passwordValue);
        } else {
            showToast(getString(StringIds.error_invalid_seed));
            wipePassword(mnemonicValue);
            wipePassword(passwordValue);
        }
    }

    private void showOpenDialog(WalletEntry item) {
        LinearLayout layout = createDialogLayout();
        // The field is masked, and because saving is disabled it is not restored after recreation.
        EditText pass = addTextField(layout, getString(StringIds.hint_password), true);

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(item.label)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) ->
                        onPasswordConfirmed(pass, item, d, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog).show();
    }

    private void onPasswordConfirmed(EditText pass, WalletEntry item, DialogInterface dialog, int which) {
        char[] password = readPassword(pass);
        // A non-empty password goes to openWallet as is. Only the empty array is wiped
        // locally.
        if (password.length != 0) {
            // This progress is ended by onWalletOpened on success or by onWalletError on failure.
            showProgress();
            viewModel.openWallet(item.id, password);
        } else {
            wipePassword(password);
        }
    }

    private void showRemoveDialog(WalletEntry item) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.remove_wallet)
                .setMessage(StringIds.remove_wallet_confirm)
                .setPositiveButton(StringIds.remove_wallet, (d, which) -> onRemoveConfirmed(item, d, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog).show();
    }

    private void onRemoveConfirmed(WalletEntry item, DialogInterface dialog, int which) {
        // Confirming here only opens a second dialog that asks for the password before removal.
        showRemovePasswordPrompt(item);
    }

    private void showRemovePasswordPrompt(WalletEntry item) {
        LinearLayout layout = createDialogLayout();
        EditText pass = addTextField(layout, getString(StringIds.hint_password), true);

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.remove_wallet)
                .setMessage(StringIds.remove_wallet_password)
                .setView(layout)
                .setPositiveButton(StringIds.remove_wallet, (d, which) ->
                        onRemovePasswordConfirmed(pass, item, d, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog).show();
    }

    private void onRemovePasswordConfirmed(EditText pass, WalletEntry item, DialogInterface dialog, int which) {
        char[] password = readPassword(pass);
        // Unlike opening, no progress is shown; the result arrives through onWalletRemoved or
        // onWalletError.
        if (password.length != 0) {
            // The password array passes to removeWalletWithPassword unwiped.
            viewModel.removeWalletWithPassword(item.id, password);
        } else {
            wipePassword(password);
        }
    }

    private void showProgress() {
        // Dismissing the previous dialog first keeps at most one progress dialog showing, and the
        // field never loses track of a visible one.
        hideProgress();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dpToPx(24);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(requireContext()));
        TextView label = new TextView(requireContext());
        label.setText(StringIds.progress_message);
        label.setPadding(dpToPx(16), 0, 0, 0);
        layout.addView(label);
        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(layout)
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showToast(String message) {
        // Skipped when the fragment is not attached, because requireContext would throw then.
        if (isAdded()) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private LinearLayout createDialogLayout() {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(20);
        // 20dp on the sides, 8dp on top and no bottom padding.
        layout.setPadding(pad, dpToPx(8), pad, 0);
        return layout;
    }

    private EditText addTextField(LinearLayout layout, String hint, boolean password) {
        TextInputLayout inputLayout = new TextInputLayout(layout.getContext());
        TextInputEditText editText = new TextInputEditText(inputLayout.getContext());
        editText.setHint(hint);
        // With saving disabled, typed passwords and seeds are not written into saved instance
        // state and restored later.
        editText.setSaveEnabled(false);
        if (password) {
            // The password variation masks the typed characters.
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        inputLayout.addView(editText);
        layout.addView(inputLayout);
        return editText;
    }

    private Dialog trackDialog(Dialog dialog) {
        openDialogs.add(dialog);
        // Removes the dialog from the list however it closes, whether by button, back press or
        // dismissAllDialogs.
        dialog.setOnDismissListener(d -> onDialogDismissed(dialog, d));
        return dialog;
    }

    private void onDialogDismissed(Dialog dialog, DialogInterface d) {
        openDialogs.remove(dialog);
    }

    private void dismissAllDialogs() {
        // Iterates over a copy because dismiss fires onDialogDismissed, which removes entries from
        // openDialogs during the loop.
        for (Dialog dialog : new ArrayList<>(openDialogs)) {
            // Each dismissal is guarded on its own, so one failure does not stop the rest from
            // closing.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
        }
        // Also drops entries that were no longer showing and so got no dismiss callback here.
        openDialogs.clear();
    }

    private int dpToPx(int dp) {
        // Scales by screen density and rounds; for example, 24dp at density 2.75 gives 66px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns an empty string when the list is not loaded or has no such id, unlike
     * openWalletDetail, which falls back to the id.
     */
    private String findWalletLabel(String walletId) {
        List<WalletEntry> wallets = viewModel.getWallets().getValue();
        if (wallets != null) {
            for (WalletEntry e : wallets) {
                if (e.id.equals(walletId)) {
                    return e.label;
                }
            }
        }
        return "";
    }

    // Copies the field's characters out and clears the field
    private static char[] readPassword(EditText editText) {
        Editable text = editText.getText();
        if (text == null) {
            // A null Editable yields a zero-length array, which every caller treats as missing
            // input.
            return new char[0];
        }
        char[] value = new char[text.length()];
        text.getChars(0, text.length(), value, 0);
        // The field is cleared only after its characters are copied, so the returned array is the
        // only copy left.
        editText.setText("");
        return value;
    }

    private static void wipePassword(char[] password) {
        if (password != null) {
            // Overwrites the array in place with NUL characters, so a caller must not use it
            // afterwards.
            Arrays.fill(password, '\0');
        }
    }

    private String toErrorMessage(XmrError error) {
        // Four open-related errors share one message; any constant without its own case gets the
        // generic message.
        switch (error) {
            case CORRUPTED_ITEM:
            case WALLET_NEEDS_PASSWORD:
            case SESSION_INVALIDATED:
            case NATIVE_OPEN_FAILED:
                return getString(StringIds.error_open_failed);
            case EMPTY_PASSWORD:
                return getString(StringIds.error_invalid_password);
            case MALFORMED_SEED:
                return getString(StringIds.error_invalid_seed);
            case BUSY:
                return getString(StringIds.error_busy);
            case NATIVE_UNAVAILABLE:
                return getString(StringIds.error_native_unavailable);
            case WRONG_PASSWORD:
                return getString(StringIds.error_wrong_password);
            default:
                return getString(StringIds.error_generic);
        }
    }

    @Override
    public void injectInto(ActivityComponent component) {
        // Fills viewModelFactory, which onCreateView needs.
        component.inject(this);
    }

    @Override
    public String getFragmentTag() {
        // A fixed tag, the same for every instance.
        return "XmrWalletFragment";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The progress dialog is not in openDialogs, so it is hidden separately before the tracked
        // dialogs are dismissed.
        hideProgress();
        dismissAllDialogs();
    }
}
