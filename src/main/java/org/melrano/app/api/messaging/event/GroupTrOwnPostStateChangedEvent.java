/*
 * Event naming a group and the ids of own posts in it whose push state changed.
 */
package org.melrano.app.api.messaging.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melrano.core.api.event.Event;

/**
 * One or more of my posts changed push state.
 */
public class GroupTrOwnPostStateChangedEvent extends Event {

    private final byte[] groupId;
    private final List<byte[]> postIds;

    public GroupTrOwnPostStateChangedEvent(byte[] groupId,
            List<byte[]> postIds) {
        this.groupId = groupId;
        // The list is copied and wrapped read-only, so the caller can reuse theirs; the byte
        // arrays inside are still shared.
        this.postIds = Collections.unmodifiableList(new ArrayList<>(postIds));
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public List<byte[]> getPostIds() {
        return postIds;
    }
}
