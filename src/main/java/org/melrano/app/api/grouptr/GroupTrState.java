/*
 * Holds one snapshot of a group: its id, name, salt, creator, creation time, member-list epoch,
 * dissolved flag, members, flags and format version. The short constructor fills flags with 0 and
 * version with 1, so a state built through it never reports per-group keys; only the full
 * constructor can give a version of 2 or more. Arrays and the member list are kept and returned as
 * passed, without copies.
 */
package org.melrano.app.api.grouptr;

import java.util.List;

/** A group as this device knows it: its creator, member list and epoch. */
public class GroupTrState {

    /** The version of groups whose members use per-group keys. */
    public static final int VERSION_GROUP_KEYS = 2;

    private final byte[] groupId;
    private final String name;
    private final byte[] salt;
    private final byte[] creatorPubKey;
    private final String creatorName;
    private final long created;
    private final long epoch;
    private final boolean dissolved;
    private final List<GroupTrMember> members;
    private final long flags;
    private final int version;

    public GroupTrState(byte[] groupId, String name, byte[] salt, byte[] creatorPubKey,
            String creatorName, long created, long epoch, boolean dissolved,
            List<GroupTrMember> members) {
        // Version 1 is below VERSION_GROUP_KEYS, so usesGroupKeys returns false for every state
        // made here.
        this(groupId, name, salt, creatorPubKey, creatorName, created, epoch, dissolved,
                members, 0, 1);
    }

    public GroupTrState(byte[] groupId, String name, byte[] salt, byte[] creatorPubKey,
            String creatorName, long created, long epoch, boolean dissolved,
            List<GroupTrMember> members, long flags, int version) {
        this.groupId = groupId;
        this.name = name;
        this.salt = salt;
        this.creatorPubKey = creatorPubKey;
        this.creatorName = creatorName;
        this.created = created;
        this.epoch = epoch;
        this.dissolved = dissolved;
        this.members = members;
        this.flags = flags;
        this.version = version;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getCreatorPubKey() {
        return creatorPubKey;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public long getCreated() {
        return created;
    }

    /** The epoch of the creator's latest member list; 0 before the first. */
    public long getEpoch() {
        return epoch;
    }

    public boolean isDissolved() {
        return dissolved;
    }

    public List<GroupTrMember> getMembers() {
        return members;
    }

    public long getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }

    /** Whether members are known in the group by per-group keys rather than identities. */
    public boolean usesGroupKeys() {
        // Compares with >= so a later version, e.g. 3, also counts as using group keys, while 1
        // and 0 do not.
        return version >= VERSION_GROUP_KEYS;
    }
}
