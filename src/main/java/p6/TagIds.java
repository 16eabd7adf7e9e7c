/*
 * Holds the wallet list's view ids, copied one for one from the generated R.id entries under the
 * same names, in a class that cannot be instantiated.
 */
package p6;

import com.landerix.zerion.android.R;

/** View ids of the wallet list. */
public final class TagIds {

    public static final int add_wallet_button = R.id.add_wallet_button;
    public static final int dashboard_button = R.id.dashboard_button;
    public static final int extra_button = R.id.extra_button;
    public static final int wallet_list = R.id.wallet_list;
    public static final int wallet_list_empty = R.id.wallet_list_empty;
    public static final int wallet_name = R.id.wallet_name;
    public static final int wallet_type = R.id.wallet_type;

    private TagIds() {
    }
}
