/*
 * Holds both halves of a hybrid signing key in private copies. The constructor clones its inputs
 * and each getter returns a fresh clone, so clear() zeroes only the held bytes, not copies already
 * handed out.
 */
package org.melrano.core.api.crypto;

import java.util.Arrays;

/** An Ed25519 private key with its ML-DSA-65 private key; {@link #clear()} wipes both. */
public class HybridSignaturePrivateKey implements PrivateKey {

    private final byte[] ed25519PrivateKey;
    private final byte[] mlDsaPrivateKey;

    public HybridSignaturePrivateKey(byte[] ed25519PrivateKey, byte[] mlDsaPrivateKey) {
        this.ed25519PrivateKey = ed25519PrivateKey.clone();
        this.mlDsaPrivateKey = mlDsaPrivateKey.clone();
    }

    public byte[] getEd25519PrivateKey() {
        return ed25519PrivateKey.clone();
    }

    public byte[] getMlDsaPrivateKey() {
        return mlDsaPrivateKey.clone();
    }

    public void clear() {
        Arrays.fill(ed25519PrivateKey, (byte) 0);
        Arrays.fill(mlDsaPrivateKey, (byte) 0);
    }
}
