/*
 * Holds the two public keys, Ed25519 and ML-DSA, of the key pair a publisher lets post for it;
 * both arrays are stored and returned as passed, without copies.
 */
package org.melrano.app.api.channel;

/**
 * The publisher's delegation of posting to a delegatee's key pair.
 */
public final class ChannelDelegationCert {
    private final byte[] delegateeEd25519PubKey;
    private final byte[] delegateeMlDsaPubKey;

    public ChannelDelegationCert(byte[] delegateeEd25519PubKey, byte[] delegateeMlDsaPubKey) {
        this.delegateeEd25519PubKey = delegateeEd25519PubKey;
        this.delegateeMlDsaPubKey = delegateeMlDsaPubKey;
    }

    public byte[] getDelegateeEd25519PubKey() {
        return delegateeEd25519PubKey;
    }

    public byte[] getDelegateeMlDsaPubKey() {
        return delegateeMlDsaPubKey;
    }
}
