/*
 * Re-exports string resource ids from the app's generated R class as constants, one field per
 * string, each named exactly as its R.string entry. The fields only copy ids and hold no text, so
 * the words shown come from the string resources. The constants cover the wallet list actions,
 * error messages, input hints and a few wallet detail and dashboard labels.
 */
package p6;

import com.landerix.zerion.android.R;

/** Strings of the wallet list, the wallet detail and the dashboard. */
public final class StringIds {

    /**
     * The grouping of these fields is for reading only: each value comes straight from R, so
     * reordering or adding a field changes no other constant.
     */
    public static final int add_wallet = R.string.add_wallet;
    public static final int create_wallet = R.string.create_wallet;
    public static final int error_busy = R.string.error_busy;
    public static final int error_generic = R.string.error_generic;
    public static final int error_invalid_password = R.string.error_invalid_password;
    public static final int error_invalid_seed = R.string.error_invalid_seed;
    public static final int error_native_unavailable = R.string.error_native_unavailable;
    public static final int error_open_failed = R.string.error_open_failed;
    public static final int error_wrong_password = R.string.error_wrong_password;
    public static final int hint_password = R.string.hint_password;
    public static final int hint_repeat_password = R.string.hint_repeat_password;
    public static final int hint_restore_height = R.string.hint_restore_height;
    public static final int hint_seed = R.string.hint_seed;
    public static final int hint_wallet_name = R.string.hint_wallet_name;
    public static final int progress_message = R.string.progress_message;
    public static final int remove_wallet = R.string.remove_wallet;
    public static final int remove_wallet_confirm = R.string.remove_wallet_confirm;
    public static final int remove_wallet_password = R.string.remove_wallet_password;
    public static final int restore_height_note = R.string.restore_height_note;
    public static final int restore_wallet = R.string.restore_wallet;
    public static final int wallet_removed = R.string.wallet_removed;
    public static final int wallet_height = R.string.wallet_height;
    public static final int wallet_balance = R.string.wallet_balance;
    public static final int vault_dashboard = R.string.vault_dashboard;

    /**
     * Private and never called, so the class serves only as a holder of static constants.
     */
    private StringIds() {
    }
}
