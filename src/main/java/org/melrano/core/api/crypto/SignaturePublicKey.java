package org.melrano.core.api.crypto;

/** An Ed25519 public key: the key an author is known by. */
public class SignaturePublicKey implements PublicKey {

    private final byte[] key;

    public SignaturePublicKey(byte[] key) {
        // Copied here and in getEncoded, so the stored key cannot change.
        this.key = key.clone();
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
