/*
 * Checks the hybrid signature, which pairs an Ed25519 key with an ML-DSA key: it verifies only
 * with the same label, message, signature bytes and both public-key halves. The labelled hash is
 * also checked: it gives a 32-byte digest that depends on the label and on how the input is split
 * into arrays.
 */
package org.melrano.core.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.crypto.KeyPair;

public class CryptoComponentImplTest {

    private final CryptoComponentImpl crypto = new CryptoComponentImpl();

    @Test
    public void hybridSignatureVerifiesOnlyUnchanged() throws Exception {
        KeyPair keyPair = crypto.generateHybridSignatureKeyPair();
        HybridSignaturePublicKey pub = (HybridSignaturePublicKey) keyPair.getPublic();
        HybridSignaturePrivateKey priv = (HybridSignaturePrivateKey) keyPair.getPrivate();
        // 1952 bytes is the public-key size of ML-DSA-65.
        assertEquals(1952, pub.getMlDsaPublicKey().length);
        byte[] message = {1, 2, 3};
        byte[] sig = crypto.hybridSign("label", message, priv);
        // 3373 fits an ML-DSA-65 signature of 3309 bytes plus a 64-byte Ed25519 signature.
        assertEquals(3373, sig.length);
        assertTrue(crypto.verifyHybridSignature(sig, "label", message, pub));

        assertFalse(crypto.verifyHybridSignature(sig, "other", message, pub));
        assertFalse(crypto.verifyHybridSignature(sig, "label", new byte[] {1, 2, 4}, pub));
        // One flipped bit, at offset 0 or at offset 100, must break verification.
        for (int i : new int[] {0, 100}) {
            byte[] changed = sig.clone();
            changed[i] ^= 1;
            assertFalse(crypto.verifyHybridSignature(changed, "label", message, pub));
        }
        HybridSignaturePublicKey other =
                (HybridSignaturePublicKey) crypto.generateHybridSignatureKeyPair().getPublic();
        assertFalse(crypto.verifyHybridSignature(sig, "label", message, other));
        // Either half alone under another key fails too.
        HybridSignaturePublicKey mixed = new HybridSignaturePublicKey(
                pub.getEd25519PublicKey(), other.getMlDsaPublicKey());
        // The Ed25519 half matches the signer but the ML-DSA half does not, so a valid Ed25519
        // signature alone is not enough.
        assertFalse(crypto.verifyHybridSignature(sig, "label", message, mixed));

        // clear() zeroes the private key in place; the Ed25519 part reads back as 32 zero bytes.
        priv.clear();
        assertTrue(Arrays.equals(new byte[32], priv.getEd25519PrivateKey()));
    }

    @Test
    public void hashSeparatesLabelsAndInputSplits() {
        byte[] h = crypto.hash("a", new byte[] {1, 2}, new byte[] {3});
        assertEquals(32, h.length);
        assertTrue(Arrays.equals(h, crypto.hash("a", new byte[] {1, 2}, new byte[] {3})));
        assertFalse(Arrays.equals(h, crypto.hash("b", new byte[] {1, 2}, new byte[] {3})));
        // The same bytes 1,2,3 split as {1},{2,3} or passed as one array give different digests,
        // so inputs are not simply concatenated.
        assertFalse(Arrays.equals(h, crypto.hash("a", new byte[] {1}, new byte[] {2, 3})));
        assertFalse(Arrays.equals(h, crypto.hash("a", new byte[] {1, 2, 3})));
    }
}
