package org.melrano.app.api.channel;

/**
 * A reaction to a channel post, as far as its signer's keys go.
 */
public final class ChannelReaction {
    /**
     * Arrays are stored and returned as given, without copies; changing one changes this reaction.
     */
    private final byte[] signerEd25519PubKey;
    /** Null when the reaction names no ML-DSA key. */
    private final byte[] signerMlDsaPubKey;

    public ChannelReaction(byte[] signerEd25519PubKey, byte[] signerMlDsaPubKey) {
        this.signerEd25519PubKey = signerEd25519PubKey;
        this.signerMlDsaPubKey = signerMlDsaPubKey;
    }

    public byte[] getSignerEd25519PubKey() {
        return signerEd25519PubKey;
    }

    public byte[] getSignerMlDsaPubKey() {
        return signerMlDsaPubKey;
    }
}
