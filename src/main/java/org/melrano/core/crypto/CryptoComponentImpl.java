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
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.crypto.KeyPair;

/**
 * Hashes with BLAKE2b-256 and signs with Ed25519 and ML-DSA-65 (BouncyCastle's Dilithium3, whose
 * keys and signatures have the ML-DSA-65 sizes).
 */
class CryptoComponentImpl implements CryptoComponent {

    private static final DilithiumParameters ML_DSA = DilithiumParameters.dilithium3;
    private static final int ED25519_KEY_BYTES = 32, ED25519_SIG_BYTES = 64;
    private static final int ML_DSA_PUBLIC_KEY_BYTES = 1952, ML_DSA_SIG_BYTES = 3309;
    /** Lengths of rho, K, tr, s1, s2 and t0 in an encoded ML-DSA-65 private key. */
    private static final int[] ML_DSA_PRIVATE_PARTS = {32, 32, 64, 640, 768, 2496};

    private final SecureRandom random = new SecureRandom();

    @Inject
    CryptoComponentImpl() {
    }

    @Override
    public byte[] hash(String label, byte[]... inputs) {
        Blake2bDigest digest = new Blake2bDigest(256);
        update(digest, label.getBytes(UTF_8));
        for (byte[] input : inputs) update(digest, input);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static void update(Blake2bDigest digest, byte[] input) {
        byte[] length = ByteBuffer.allocate(4).putInt(input.length).array();
        digest.update(length, 0, length.length);
        digest.update(input, 0, input.length);
    }

    @Override
    public KeyPair generateHybridSignatureKeyPair() {
        Ed25519PrivateKeyParameters ed = new Ed25519PrivateKeyParameters(random);
        DilithiumKeyPairGenerator generator = new DilithiumKeyPairGenerator();
        generator.init(new DilithiumKeyGenerationParameters(random, ML_DSA));
        AsymmetricCipherKeyPair ml = generator.generateKeyPair();
        return new KeyPair(
                new HybridSignaturePublicKey(ed.generatePublicKey().getEncoded(),
                        ((DilithiumPublicKeyParameters) ml.getPublic()).getEncoded()),
                new HybridSignaturePrivateKey(ed.getEncoded(),
                        ((DilithiumPrivateKeyParameters) ml.getPrivate()).getEncoded()));
    }

    /** The label, length first, followed by the bytes: what both keys sign. */
    private static byte[] message(String label, byte[] bytes) {
        byte[] l = label.getBytes(UTF_8);
        return ByteBuffer.allocate(4 + l.length + bytes.length).putInt(l.length).put(l)
                .put(bytes).array();
    }

    @Override
    public byte[] hybridSign(String label, byte[] toSign, HybridSignaturePrivateKey privateKey)
            throws GeneralSecurityException {
        byte[] ed = privateKey.getEd25519PrivateKey();
        byte[] ml = privateKey.getMlDsaPrivateKey();
        int mlLength = Arrays.stream(ML_DSA_PRIVATE_PARTS).sum();
        if (ed.length != ED25519_KEY_BYTES || ml.length != mlLength) {
            throw new GeneralSecurityException("Invalid private key");
        }
        byte[][] parts = new byte[ML_DSA_PRIVATE_PARTS.length][];
        for (int i = 0, offset = 0; i < parts.length; offset += parts[i++].length) {
            parts[i] = Arrays.copyOfRange(ml, offset, offset + ML_DSA_PRIVATE_PARTS[i]);
        }
        byte[] m = message(label, toSign);
        Ed25519Signer edSigner = new Ed25519Signer();
        edSigner.init(true, new Ed25519PrivateKeyParameters(ed));
        edSigner.update(m, 0, m.length);
        DilithiumSigner mlSigner = new DilithiumSigner();
        mlSigner.init(true, new DilithiumPrivateKeyParameters(ML_DSA, parts[0], parts[1],
                parts[2], parts[3], parts[4], parts[5], null));
        ByteBuffer signature = ByteBuffer.allocate(ED25519_SIG_BYTES + ML_DSA_SIG_BYTES);
        signature.put(edSigner.generateSignature()).put(mlSigner.generateSignature(m));
        Arrays.fill(ed, (byte) 0);
        Arrays.fill(ml, (byte) 0);
        return signature.array();
    }

    @Override
    public boolean verifyHybridSignature(byte[] signature, String label, byte[] signed,
            HybridSignaturePublicKey publicKey) throws GeneralSecurityException {
        byte[] ed = publicKey.getEd25519PublicKey();
        byte[] ml = publicKey.getMlDsaPublicKey();
        if (ed.length != ED25519_KEY_BYTES || ml.length != ML_DSA_PUBLIC_KEY_BYTES) {
            throw new GeneralSecurityException("Invalid public key");
        }
        if (signature.length != ED25519_SIG_BYTES + ML_DSA_SIG_BYTES) return false;
        byte[] m = message(label, signed);
        Ed25519Signer edVerifier = new Ed25519Signer();
        edVerifier.init(false, new Ed25519PublicKeyParameters(ed));
        edVerifier.update(m, 0, m.length);
        if (!edVerifier.verifySignature(Arrays.copyOf(signature, ED25519_SIG_BYTES))) {
            return false;
        }
        DilithiumSigner mlVerifier = new DilithiumSigner();
        mlVerifier.init(false, new DilithiumPublicKeyParameters(ML_DSA, ml));
        return mlVerifier.verifySignature(m,
                Arrays.copyOfRange(signature, ED25519_SIG_BYTES, signature.length));
    }
}
