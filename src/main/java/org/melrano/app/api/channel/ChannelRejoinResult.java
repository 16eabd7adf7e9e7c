package org.melrano.app.api.channel;

/**
 * Result of attempting to rejoin a channel.
 */
public enum ChannelRejoinResult {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    UPDATED,
    APPLY_AGAIN,
    APPLY_AGAIN_UNREACHABLE,
    UNCHANGED,
    CHECK_LINK,
    NOT_RESTORED,
    TRY_LATER,
    TRYING,
    DELETED,
    TOO_MANY_LINKS,
}
