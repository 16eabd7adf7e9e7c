package org.melrano.app.api.messaging.event;

import org.melrano.core.api.event.Event;

/** A group's state on this device changed. The group id is kept by reference. */
public class GroupTrLocalStateChangedEvent extends Event {

    /**
     * UPDATED is the only kind. The event says the stored group changed, not how, so listeners
     * read the group again.
     */
    public enum Kind {
        UPDATED
    }

    private final byte[] groupId;
    private final Kind kind;

    public GroupTrLocalStateChangedEvent(byte[] groupId, Kind kind) {
        this.groupId = groupId;
        this.kind = kind;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public Kind getKind() {
        return kind;
    }
}
