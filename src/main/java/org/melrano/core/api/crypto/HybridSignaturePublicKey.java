/*
 * Pairs an Ed25519 and an ML-DSA public key in private copies, giving each half separately or both
 * joined as one encoding.
 */
package org.melrano.core.api.crypto;

/** An Ed25519 public key with its ML-DSA-65 public key. */
public class HybridSignaturePublicKey implements PublicKey {

    private final byte[] ed25519PublicKey;
    private final byte[] mlDsaPublicKey;

    public HybridSignaturePublicKey(byte[] ed25519PublicKey, byte[] mlDsaPublicKey) {
        this.ed25519PublicKey = ed25519PublicKey.clone();
        this.mlDsaPublicKey = mlDsaPublicKey.clone();
    }

    public byte[] getEd25519PublicKey() {
        return ed25519PublicKey.clone();
    }

    public byte[] getMlDsaPublicKey() {
        return mlDsaPublicKey.clone();
    }

    /** The Ed25519 key followed by the ML-DSA key. */
    @Override
    public byte[] getEncoded() {
        // The joined bytes carry no length prefix, so a reader must know the Ed25519 length to
        // split them; with a 32-byte Ed25519 key, the ML-DSA key starts at offset 32.
        byte[] encoded = new byte[ed25519PublicKey.length + mlDsaPublicKey.length];
        System.arraycopy(ed25519PublicKey, 0, encoded, 0, ed25519PublicKey.length);
        System.arraycopy(mlDsaPublicKey, 0, encoded, ed25519PublicKey.length,
                mlDsaPublicKey.length);
        return encoded;
    }
}
