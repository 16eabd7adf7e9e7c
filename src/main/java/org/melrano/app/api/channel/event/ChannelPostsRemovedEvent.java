/*
 * Event carrying a channel id and the sequence numbers of posts removed from it; the constructor
 * stores both references unchanged and the getters hand back those same objects, with no copying
 * or checks.
 */
package org.melrano.app.api.channel.event;

import java.util.List;

import org.melrano.core.api.event.Event;

/** Posts were removed from a channel. */
public class ChannelPostsRemovedEvent extends Event {

    private final byte[] channelId;
    private final List<Long> seqNums;

    public ChannelPostsRemovedEvent(byte[] channelId, List<Long> seqNums) {
        this.channelId = channelId;
        this.seqNums = seqNums;
    }

    public byte[] getChannelId() {
        return channelId;
    }

    public List<Long> getSeqNums() {
        return seqNums;
    }
}
