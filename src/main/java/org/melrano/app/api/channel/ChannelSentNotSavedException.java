package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/**
 * Thrown when a request was sent, but not saved.
 */
public class ChannelSentNotSavedException extends DbException {
    private final long itemId;
    
    /**
     * The ID of an item that was sent even though saving it failed.
     */
    public ChannelSentNotSavedException(long itemId) {
        this.itemId = itemId;
    }
    
    /** Returns the ID of the sent item. */
    public long getItemId() {
        return itemId;
    }
}
