/*
 * Maps the four helper-transports prompt strings to camel-case constants, whose names differ from
 * the snake_case R entries they copy.
 */
package res;

import com.landerix.zerion.android.R;

/** Strings of the helper-transports prompt. */
public final class StringIds {

    public static final int helperTransportsTitle = R.string.helper_transports_title;
    public static final int helperTransportsMessage = R.string.helper_transports_message;
    public static final int helperTransportsAccept = R.string.helper_transports_accept;
    public static final int helperTransportsDecline = R.string.helper_transports_decline;

    private StringIds() {
    }
}
