/*
 * Event naming a group, the ids of posts removed from it, and how many of those were unread;
 * values are stored as given.
 */
package org.melrano.app.api.messaging.event;

import java.util.List;

import org.melrano.core.api.event.Event;

public class GroupTrPostsRemovedEvent extends Event {

    private final byte[] groupId;
    private final List<byte[]> postIds;
    private final int unreadRemoved;

    public GroupTrPostsRemovedEvent(
            byte[] groupId, List<byte[]> postIds, int unreadRemoved) {
        this.groupId = groupId;
        // Unlike the own-post event, the caller's list is kept directly, so later changes to it
        // show through getPostIds.
        this.postIds = postIds;
        this.unreadRemoved = unreadRemoved;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public List<byte[]> getPostIds() {
        return postIds;
    }

    public int getUnreadRemoved() {
        return unreadRemoved;
    }
}
