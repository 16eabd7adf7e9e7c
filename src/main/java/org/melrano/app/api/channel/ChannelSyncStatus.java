/*
 * Holds an immutable sync snapshot: the time of the last update in milliseconds, whether the last
 * attempt failed and whether the channel is dormant.
 */
package org.melrano.app.api.channel;

/**
 * The sync status of a channel.
 */
public final class ChannelSyncStatus {
    public static final long NEVER = -1;
    /**
     * UNKNOWN pairs the NEVER time of -1 with both flags false; callers compare the time against
     * NEVER to tell that no update has happened.
     */
    public static final ChannelSyncStatus UNKNOWN = new ChannelSyncStatus(NEVER, false, false);
    
    private final long lastUpdatedMs;
    private final boolean lastAttemptFailed;
    private final boolean dormant;
    
    public ChannelSyncStatus(long lastUpdatedMs, boolean lastAttemptFailed, boolean dormant) {
        this.lastUpdatedMs = lastUpdatedMs;
        this.lastAttemptFailed = lastAttemptFailed;
        this.dormant = dormant;
    }
    
    public long getLastUpdatedMs() {
        return lastUpdatedMs;
    }
    public boolean isDormant() {
        return dormant;
    }
    public boolean isLastAttemptFailed() {
        return lastAttemptFailed;
    }
}
