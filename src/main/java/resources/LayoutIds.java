/*
 * Copies the recovery phrase screen's two layout ids from the generated R class under their R
 * names.
 */
package resources;

import com.landerix.zerion.android.R;

/** Layouts of the recovery phrase screen. */
public final class LayoutIds {

    public static final int fragment_recovery_phrase = R.layout.fragment_recovery_phrase;
    public static final int item_recovery_word = R.layout.item_recovery_word;

    private LayoutIds() {
    }
}
