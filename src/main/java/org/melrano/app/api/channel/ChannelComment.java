package org.melrano.app.api.channel;

/**
 * A comment on a channel post, as far as its author's keys go.
 */
public final class ChannelComment {
    /**
     * Arrays are stored and returned as given, without copies; a change to one shows through this
     * comment.
     */
    private final byte[] authorEd25519PubKey;
    /** Null when the comment names no ML-DSA key. */
    private final byte[] authorMlDsaPubKey;

    public ChannelComment(byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey) {
        this.authorEd25519PubKey = authorEd25519PubKey;
        this.authorMlDsaPubKey = authorMlDsaPubKey;
    }

    public byte[] getAuthorEd25519PubKey() {
        return authorEd25519PubKey;
    }

    public byte[] getAuthorMlDsaPubKey() {
        return authorMlDsaPubKey;
    }
}
