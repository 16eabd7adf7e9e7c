package org.melrano.core.api.crypto;

import java.security.GeneralSecurityException;

/**
 * Signing and verifying take the same label; a signature under one label does not verify under
 * another.
 */
public interface CryptoComponent {

    /**
     * A 32-byte hash of the inputs. The label separates domains, and each input is hashed with
     * its length, so splitting the same bytes differently gives another hash.
     */
    byte[] hash(String label, byte[]... inputs);

    /** A key pair of {@link HybridSignaturePublicKey} and {@link HybridSignaturePrivateKey}. */
    KeyPair generateHybridSignatureKeyPair();

    /** Signs the label and the bytes under both keys. */
    byte[] hybridSign(String label, byte[] toSign, HybridSignaturePrivateKey privateKey)
            throws GeneralSecurityException;

    /** Whether both signatures over the label and the bytes verify. */
    boolean verifyHybridSignature(byte[] signature, String label, byte[] signed,
            HybridSignaturePublicKey publicKey) throws GeneralSecurityException;
}
