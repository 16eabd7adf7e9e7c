package org.melrano.app.api.messaging.event;

import org.melrano.core.api.event.Event;

/**
 * The creator's signed member list of a group at an epoch, as broadcast or received. The arrays
 * are kept by reference.
 */
public class GroupMemberListSnapshotEvent extends Event {

    private final byte[] groupId;
    private final long epoch;
    private final byte[] record;
    private final byte[] recordSig;
    /**
     * Encoding of the record's first five fields: type, group id, epoch, members and timestamp.
     * The signature sits after them, so it does not cover itself.
     */
    private final byte[] signedInput;
    /**
     * Each entry is a 32-byte key, a role ordinal byte and a four-byte epoch, so the length is 37
     * times the member count.
     */
    private final byte[] memberCanonical;

    /**
     * The record is the encoded BDF list of the snapshot (its seventh field the signed secret),
     * the canonical member list is made of 37-byte entries, each starting with a member's key.
     */
    public GroupMemberListSnapshotEvent(byte[] groupId, long epoch, byte[] record,
            byte[] recordSig, byte[] signedInput, byte[] memberCanonical) {
        this.groupId = groupId;
        this.epoch = epoch;
        this.record = record;
        this.recordSig = recordSig;
        this.signedInput = signedInput;
        this.memberCanonical = memberCanonical;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public long getEpoch() {
        return epoch;
    }

    public byte[] getRecord() {
        return record;
    }

    /** The creator's signature over {@link #getSignedInput()}. */
    public byte[] getRecordSig() {
        return recordSig;
    }

    public byte[] getSignedInput() {
        return signedInput;
    }

    public byte[] getMemberCanonical() {
        return memberCanonical;
    }
}
