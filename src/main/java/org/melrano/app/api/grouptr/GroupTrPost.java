package org.melrano.app.api.grouptr;

/** A post in a group, received or written here. */
public class GroupTrPost {

    private final byte[] postId;
    private final byte[] senderPubKey;
    private final byte[] body;
    private final long epoch;
    private final long timestamp;
    /**
     * Has no getter; it is read only through isExpiredAt.
     */
    private final long expiryTime;
    private final boolean local;

    /** The post id and body may be null. */
    public GroupTrPost(byte[] postId, byte[] senderPubKey, byte[] body, long epoch,
            long timestamp, long expiryTime, boolean local) {
        // postId and body may be null, and the getters pass that null on.
        this.postId = postId;
        this.senderPubKey = senderPubKey;
        this.body = body;
        this.epoch = epoch;
        this.timestamp = timestamp;
        this.expiryTime = expiryTime;
        this.local = local;
    }

    public byte[] getPostId() {
        return postId;
    }

    public byte[] getSenderPubKey() {
        return senderPubKey;
    }

    public byte[] getBody() {
        return body;
    }

    /** The epoch of the member list the post was sent under. */
    public long getEpoch() {
        return epoch;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Whether this device wrote the post. */
    public boolean isLocal() {
        return local;
    }

    public boolean isExpiredAt(long now) {
        // Expired at expiryTime itself: with expiryTime 1000, isExpiredAt(1000) is true and
        // isExpiredAt(999) is false.
        return now >= expiryTime;
    }
}
