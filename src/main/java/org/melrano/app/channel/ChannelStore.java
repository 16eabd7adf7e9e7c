package org.melrano.app.channel;

import org.melrano.core.util.StringUtils;

/** The channels' stored state; here only the hex form of ids and keys used in settings. */
final class ChannelStore {

    private ChannelStore() {
    }

    /** Lowercase hex, the form settings keys and namespaces hold. */
    static String hex(byte[] bytes) {
        // Keys already written to settings use this form, so changing it would leave them
        // unreachable.
        return StringUtils.toHexString(bytes);
    }
}
