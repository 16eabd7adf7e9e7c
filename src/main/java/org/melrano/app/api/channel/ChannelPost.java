package org.melrano.app.api.channel;

/**
 * A channel post, as far as its signer and its read and withheld state go.
 */
public final class ChannelPost {
    /**
     * Immutable apart from the key array: withheld() makes a new post instead of changing this
     * one.
     */
    private final long seqNum;
    private final byte[] signerEd25519PubKey;
    /** Whether a delegate and not the publisher signed the post. */
    private final boolean signedByDelegate;
    private final boolean read;
    /** Set when the post's delegate was revoked: the post is kept but not shown. */
    private final boolean withheld;

    public ChannelPost(long seqNum, byte[] signerEd25519PubKey, boolean signedByDelegate,
            boolean read, boolean withheld) {
        this.seqNum = seqNum;
        this.signerEd25519PubKey = signerEd25519PubKey;
        this.signedByDelegate = signedByDelegate;
        this.read = read;
        this.withheld = withheld;
    }

    public long getSeqNum() {
        return seqNum;
    }

    public byte[] getSignerEd25519PubKey() {
        return signerEd25519PubKey;
    }

    public boolean signedByDelegate() {
        return signedByDelegate;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isWithheld() {
        return withheld;
    }

    /** A copy of this post, withheld. */
    public ChannelPost withheld() {
        // Every other field is carried over, so withholding keeps the sequence number, signer,
        // delegate flag and read state.
        return new ChannelPost(seqNum, signerEd25519PubKey, signedByDelegate, read, true);
    }
}
