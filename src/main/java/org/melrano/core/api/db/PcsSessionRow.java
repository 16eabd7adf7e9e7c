/*
 * Holds one session's stored ratchet state as a plain row: chain and root keys, message counters,
 * both sides' Diffie-Hellman keys, a mode flag and an opaque state blob. All fields are final and
 * assigned once in the constructor. The constructor stores the arrays it is given, and the getters
 * return those same arrays without copying. Any change through a returned array therefore shows up
 * in the row.
 */
package org.melrano.core.api.db;

public final class PcsSessionRow {

    private final byte[] chainKey;
    private final int messageNumber;
    private final int previousChainLength;
    private final byte[] rootKey;
    private final byte[] dhPrivateKey;
    private final byte[] dhPublicKey;
    private final byte[] dhRemotePublicKey;
    private final boolean mode2Enabled;
    /**
     * Opaque blob that this class only stores and returns, never reading its contents.
     */
    private final byte[] mode3FullStateBlob;

    /**
     * The three Diffie-Hellman key arrays are adjacent byte[] arguments, and chainKey and rootKey
     * are also byte[]. Passing any of these in the wrong order compiles without error.
     */
    public PcsSessionRow(byte[] chainKey, int messageNumber,
            int previousChainLength, byte[] rootKey, byte[] dhPrivateKey,
            byte[] dhPublicKey, byte[] dhRemotePublicKey,
            boolean mode2Enabled, byte[] mode3FullStateBlob) {
        this.chainKey = chainKey;
        this.messageNumber = messageNumber;
        this.previousChainLength = previousChainLength;
        this.rootKey = rootKey;
        this.dhPrivateKey = dhPrivateKey;
        this.dhPublicKey = dhPublicKey;
        this.dhRemotePublicKey = dhRemotePublicKey;
        this.mode2Enabled = mode2Enabled;
        this.mode3FullStateBlob = mode3FullStateBlob;
    }

    public byte[] getChainKey() {
        return chainKey;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public int getPreviousChainLength() {
        return previousChainLength;
    }

    public byte[] getRootKey() {
        return rootKey;
    }

    public byte[] getDhPrivateKey() {
        return dhPrivateKey;
    }

    public byte[] getDhPublicKey() {
        return dhPublicKey;
    }

    public byte[] getDhRemotePublicKey() {
        return dhRemotePublicKey;
    }

    public boolean isMode2Enabled() {
        return mode2Enabled;
    }

    public byte[] getMode3FullStateBlob() {
        return mode3FullStateBlob;
    }
}
