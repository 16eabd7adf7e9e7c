/*
 * Holds the keystore-unavailable screen's title, message and button string ids, copied from the
 * generated R class under upper-case names.
 */
package strings;

import com.landerix.zerion.android.R;

/** Strings of the keystore-unavailable screen. */
public final class StringIds {
    public static final int TITLE = R.string.keystore_unavailable_title;
    public static final int MESSAGE = R.string.keystore_unavailable_message;
    public static final int BUTTON = R.string.keystore_unavailable_button;

    private StringIds() {
    }
}
