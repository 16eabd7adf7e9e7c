package org.melrano.app.api.grouptr;

/** A member of a group, known there by its key. */
public class GroupTrMember {

    /**
     * The key the member is known by in this group; arrays are kept and returned as given, without
     * copies.
     */
    private final byte[] pubKey;
    private final String name;
    private final long joinedAt;
    private final long joinedAtEpoch;
    private final MemberRole role;
    /**
     * May be null; the getter then returns null too.
     */
    private final byte[] mlDsaPubKey;

    /** The ML-DSA key may be null when it is not known. */
    public GroupTrMember(byte[] pubKey, String name, long joinedAt, long joinedAtEpoch,
            MemberRole role, byte[] mlDsaPubKey) {
        this.pubKey = pubKey;
        this.name = name;
        this.joinedAt = joinedAt;
        this.joinedAtEpoch = joinedAtEpoch;
        this.role = role;
        this.mlDsaPubKey = mlDsaPubKey;
    }

    public byte[] getPubKey() {
        return pubKey;
    }

    public String getName() {
        return name;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    /** The epoch of the member list that first listed the member. */
    public long getJoinedAtEpoch() {
        return joinedAtEpoch;
    }

    public MemberRole getRole() {
        return role;
    }

    /** The member's ML-DSA key, or null if not known. */
    public byte[] getMlDsaPubKey() {
        return mlDsaPubKey;
    }
}
