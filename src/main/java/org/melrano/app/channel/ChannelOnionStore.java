package org.melrano.app.channel;

import org.melrano.core.api.FormatException;
import org.melrano.core.util.StringUtils;

/** The channels' onion addresses; here only the reading of hex values from settings. */
final class ChannelOnionStore {

    private ChannelOnionStore() {
    }

    /** The bytes of a hex string, or null if it is not hex. */
    static byte[] unhex(String hex) {
        try {
            // Malformed hex gives null rather than an exception, so callers must check the result.
            return StringUtils.fromHexString(hex);
        } catch (FormatException e) {
            return null;
        }
    }
}
