/*
 * Hashes labelled inputs with BLAKE2b-256, and makes and checks hybrid signatures in which an
 * Ed25519 key and an ML-DSA-65 key both sign the same labelled message. Keys and signatures are
 * plain byte arrays whose sizes the constants fix. Signing and verifying first check the key
 * lengths, then build the message with message(), so a signature only verifies under the label it
 * was made with. One SecureRandom serves every key generation.
 */
package org.melrano.core.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.inject.Inject;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.crypto.KeyPair;

/** Hashes with BLAKE2b-256 and signs with Ed25519 and ML-DSA-65. */
class CryptoComponentImpl implements CryptoComponent {

    /**
     * Fixed encoded sizes: a hybrid public key is 32 + 1952 bytes, a private key 32 + 4032 bytes,
     * and a signature 64 + 3309 = 3373 bytes.
     */
    private static final MLDSAParameters ML_DSA = MLDSAParameters.ml_dsa_65;
    private static final int ED25519_KEY_BYTES = 32, ED25519_SIG_BYTES = 64;
    private static final int ML_DSA_PUBLIC_KEY_BYTES = 1952, ML_DSA_PRIVATE_KEY_BYTES = 4032;
    private static final int ML_DSA_SIG_BYTES = 3309;

    /**
     * Shared by both halves of each generated key pair.
     */
    private final SecureRandom random = new SecureRandom();

    @Inject
    CryptoComponentImpl() {
    }

    @Override
    public byte[] hash(String label, byte[]... inputs) {
        // A 256-bit digest, so the 32-byte output buffer below is exactly filled.
        Blake2bDigest digest = new Blake2bDigest(256);
        update(digest, label.getBytes(UTF_8));
        // The label and every input pass through update(), which puts each one's length before it,
        // so ("ab", "c") and ("a", "bc") hash differently.
        for (byte[] input : inputs) update(digest, input);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static void update(Blake2bDigest digest, byte[] input) {
        // A 4-byte big-endian length; for example, a 1-byte input is preceded by 00 00 00 01.
        byte[] length = ByteBuffer.allocate(4).putInt(input.length).array();
        digest.update(length, 0, length.length);
        digest.update(input, 0, input.length);
    }

    @Override
    public KeyPair generateHybridSignatureKeyPair() {
        // The Ed25519 half is drawn straight from the random source, and the ML-DSA half comes
        // from a generator set to ML-DSA-65. The public and private keys each pair their Ed25519
        // bytes with their ML-DSA bytes.
        Ed25519PrivateKeyParameters ed = new Ed25519PrivateKeyParameters(random);
        MLDSAKeyPairGenerator generator = new MLDSAKeyPairGenerator();
        generator.init(new MLDSAKeyGenerationParameters(random, ML_DSA));
        AsymmetricCipherKeyPair ml = generator.generateKeyPair();
        return new KeyPair(
                new HybridSignaturePublicKey(ed.generatePublicKey().getEncoded(),
                        ((MLDSAPublicKeyParameters) ml.getPublic()).getEncoded()),
                new HybridSignaturePrivateKey(ed.getEncoded(),
                        ((MLDSAPrivateKeyParameters) ml.getPrivate()).getEncoded()));
    }

    /** The label, length first, followed by the bytes: what both keys sign. */
    private static byte[] message(String label, byte[] bytes) {
        // Only the label carries a length, since the bytes run to the end. For example, label "ab"
        // with bytes {1, 2} gives 00 00 00 02 61 62 01 02, eight bytes in all.
        byte[] l = label.getBytes(UTF_8);
        return ByteBuffer.allocate(4 + l.length + bytes.length).putInt(l.length).put(l)
                .put(bytes).array();
    }

    @Override
    public byte[] hybridSign(String label, byte[] toSign, HybridSignaturePrivateKey privateKey)
            throws GeneralSecurityException {
        byte[] ed = privateKey.getEd25519PrivateKey();
        byte[] ml = privateKey.getMlDsaPrivateKey();
        // A key of the wrong size is an error rather than a failed signature, and it is caught
        // before any signer is built.
        if (ed.length != ED25519_KEY_BYTES || ml.length != ML_DSA_PRIVATE_KEY_BYTES) {
            throw new GeneralSecurityException("Invalid private key");
        }
        // Both signers are fed the same message bytes.
        byte[] m = message(label, toSign);
        Ed25519Signer edSigner = new Ed25519Signer();
        edSigner.init(true, new Ed25519PrivateKeyParameters(ed));
        edSigner.update(m, 0, m.length);
        MLDSASigner mlSigner = new MLDSASigner();
        mlSigner.init(true, new MLDSAPrivateKeyParameters(ML_DSA, ml));
        mlSigner.update(m, 0, m.length);
        // The Ed25519 signature comes first, then the ML-DSA one; verifyHybridSignature splits the
        // array at the same 64-byte boundary.
        ByteBuffer signature = ByteBuffer.allocate(ED25519_SIG_BYTES + ML_DSA_SIG_BYTES);
        try {
            // Only the ML-DSA signer declares CryptoException here; it is rethrown as
            // GeneralSecurityException so callers handle one exception type.
            signature.put(edSigner.generateSignature()).put(mlSigner.generateSignature());
        } catch (CryptoException e) {
            throw new GeneralSecurityException(e);
        }
        // Clears the arrays that the key getters returned once both signatures exist.
        Arrays.fill(ed, (byte) 0);
        Arrays.fill(ml, (byte) 0);
        return signature.array();
    }

    @Override
    public boolean verifyHybridSignature(byte[] signature, String label, byte[] signed,
            HybridSignaturePublicKey publicKey) throws GeneralSecurityException {
        byte[] ed = publicKey.getEd25519PublicKey();
        byte[] ml = publicKey.getMlDsaPublicKey();
        // A public key of the wrong size throws, while a bad signature only returns false.
        if (ed.length != ED25519_KEY_BYTES || ml.length != ML_DSA_PUBLIC_KEY_BYTES) {
            throw new GeneralSecurityException("Invalid public key");
        }
        // Any signature that is not exactly 3373 bytes is rejected before the array is split.
        if (signature.length != ED25519_SIG_BYTES + ML_DSA_SIG_BYTES) return false;
        byte[] m = message(label, signed);
        Ed25519Signer edVerifier = new Ed25519Signer();
        edVerifier.init(false, new Ed25519PublicKeyParameters(ed));
        edVerifier.update(m, 0, m.length);
        // Bytes 0 to 63 are checked with Ed25519; if they fail, the ML-DSA check is skipped,
        // because both halves must pass.
        if (!edVerifier.verifySignature(Arrays.copyOf(signature, ED25519_SIG_BYTES))) {
            return false;
        }
        MLDSASigner mlVerifier = new MLDSASigner();
        mlVerifier.init(false, new MLDSAPublicKeyParameters(ML_DSA, ml));
        mlVerifier.update(m, 0, m.length);
        // The remaining 3309 bytes must verify under the ML-DSA key for the whole signature to be
        // accepted.
        return mlVerifier.verifySignature(
                Arrays.copyOfRange(signature, ED25519_SIG_BYTES, signature.length));
    }
}
