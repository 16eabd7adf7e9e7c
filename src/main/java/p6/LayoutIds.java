/*
 * Copies the wallet list's two layout ids from the app's generated R class under the same names.
 */
package p6;

import com.landerix.zerion.android.R;

/** Layouts of the wallet list. */
public final class LayoutIds {

    public static final int fragment_xmr_wallet = R.layout.fragment_xmr_wallet;
    public static final int item_xmr_wallet = R.layout.item_xmr_wallet;

    private LayoutIds() {
    }
}
