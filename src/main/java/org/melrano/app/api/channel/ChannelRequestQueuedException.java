package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/**
 * Thrown when a channel request has been queued instead of completed.
 */
public class ChannelRequestQueuedException extends DbException {
    /** Whether the queued item waits behind earlier items. */
    private final boolean behindEarlierItems;

    /** The ID of the queued item, or -1 if none is known. */
    private final long itemId;

    /**
     * Not behind earlier items, and the item ID is unknown (-1).
     */
    public ChannelRequestQueuedException() {
        this(false);
    }

    public ChannelRequestQueuedException(boolean behindEarlierItems) {
        this(behindEarlierItems, -1);
    }

    public ChannelRequestQueuedException(boolean behindEarlierItems, long itemId) {
        this.behindEarlierItems = behindEarlierItems;
        this.itemId = itemId;
    }
    
    /**
     * Returns -1 when no item ID was given. Check for it before using the value.
     */
    public long getItemId() {
        return itemId;
    }
    
    public boolean isBehindEarlierItems() {
        return behindEarlierItems;
    }
}
