/*
 * Checks how BridgeList parses a JSON bridge document and verifies Ed25519 signatures over it, and
 * how BridgeListKeys splits the pinned network key from keys trusted only for local files.
 * Signatures are made with Bouncy Castle over the bytes that BridgeList.signedMessage derives from
 * the document and are Base64-encoded, the form that signingKey and signatureValid take. parse
 * returns null instead of throwing when it refuses a document.
 */
package org.melrano.tor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BridgeListTest {

    private static final String LINE = BridgeLinesTest.obfs4("1.2.3.4:443", BridgeLinesTest.FP);
    /**
     * A vanilla line whose fingerprint is "AB" repeated to 40 hex digits.
     */
    private static final String VANILLA = "8.8.4.4:9001 " + "AB".repeat(20);

    /**
     * Only the expiry and the bridges map vary; the context, sequence number and issue day are
     * fixed, so seq is 7 in every document.
     */
    private static String doc(String expires, String bridges) {
        return "{\"context\": \"zerion-bridge-list-v1\", \"seq\": 7, \"issued\": \"2026-01-01\",\n"
                + " \"expires\": \"" + expires + "\", \"bridges\": {" + bridges + "}}";
    }

    /**
     * This expiry is the longest validity that parse accepts; one day more is refused below.
     */
    private static final byte[] GOOD = doc("2027-01-02",
            "\"obfs4-default\": [\"" + LINE + "\"], \"vanilla\": [\"" + VANILLA + "\"]")
            .getBytes(StandardCharsets.US_ASCII);

    /**
     * Signs signedMessage(document) and not the raw document, so the signature matches what the
     * verifiers check; it is public so that the store tests can sign their own lists.
     */
    public static byte[] sign(Ed25519PrivateKeyParameters key, byte[] document) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        byte[] message = BridgeList.signedMessage(document);
        signer.update(message, 0, message.length);
        return Base64.encode(signer.generateSignature());
    }

    @Test
    public void parsesAndVerifiesASignedList() {
        Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
        Ed25519PrivateKeyParameters other = new Ed25519PrivateKeyParameters(new SecureRandom());
        byte[] pub = key.generatePublicKey().getEncoded();
        byte[] signature = sign(key, GOOD);

        // GOOD is parsed without a signature, so parsing and verifying are separate steps.
        BridgeList list = BridgeList.parse(GOOD);
        assertNotNull(list);
        assertEquals(7, list.getSeq());
        // The obfs4-default key maps to DEFAULT_OBFS4 and vanilla maps to VANILLA.
        assertEquals(Collections.singletonList(LINE),
                list.lines(CircumventionProvider.BridgeType.DEFAULT_OBFS4));
        assertEquals(Collections.singletonList(VANILLA),
                list.lines(CircumventionProvider.BridgeType.VANILLA));
        // A category absent from the document gives an empty list, not null.
        assertTrue(list.lines(CircumventionProvider.BridgeType.NON_DEFAULT_OBFS4).isEmpty());
        // signingKey returns whichever candidate verifies the signature, here the second in the
        // list.
        assertArrayEquals(pub, BridgeList.signingKey(GOOD, signature,
                Arrays.asList(other.generatePublicKey().getEncoded(), pub)));

        assertFalse(BridgeList.signatureValid(GOOD, signature,
                Collections.singletonList(other.generatePublicKey().getEncoded())));
        byte[] tampered = GOOD.clone();
        // Flipping one bit near the end of the document is enough to make the signature fail.
        tampered[tampered.length - 3] ^= 1;
        assertFalse(BridgeList.signatureValid(tampered, signature,
                Collections.singletonList(pub)));
    }

    @Test
    public void refusesDuplicatesUnknownFieldsAndLongValidity() {
        // The same line twice in one category is refused.
        assertNull(BridgeList.parse(doc("2027-01-02",
                "\"obfs4-default\": [\"" + LINE + "\", \"" + LINE + "\"]").getBytes()));
        // The same line under two categories is also refused.
        assertNull(BridgeList.parse(doc("2027-01-02",
                "\"obfs4-default\": [\"" + LINE + "\"], \"vanilla\": [\"" + LINE + "\"]")
                .getBytes()));
        // An unknown top-level field, inserted before seq, is refused.
        assertNull(BridgeList.parse(doc("2027-01-02", "\"vanilla\": [\"" + VANILLA + "\"]")
                .replace("\"seq\"", "\"extra\": 1, \"seq\"").getBytes()));
        // This baseline parses, so each of the other cases fails only because of its own change.
        assertNotNull(BridgeList.parse(doc("2027-01-02", "\"vanilla\": [\"" + VANILLA + "\"]")
                .getBytes()));
        // An expiry one day later than in GOOD gives too long a validity.
        assertNull(BridgeList.parse(doc("2027-01-03", "\"vanilla\": [\"" + VANILLA + "\"]")
                .getBytes()));
        // An unknown category name is refused.
        assertNull(BridgeList.parse(doc("2027-01-02", "\"other\": [\"" + VANILLA + "\"]")
                .getBytes()));
    }

    @Test
    public void localKeysOnlyForLocalFiles() {
        // Any 32-byte value serves as the local key here; it is passed in Base64, the form
        // withLocalKeys takes.
        byte[] local = new byte[32];
        local[0] = 1;
        BridgeListKeys keys = BridgeListKeys.withLocalKeys(
                Collections.singletonList(Base64.toBase64String(local)));
        List<byte[]> forLocal = keys.forLocalFile();
        // Local files may be verified with the pinned key first and then the local key.
        assertEquals(2, forLocal.size());
        assertArrayEquals(local, forLocal.get(1));
        // Lists from the network may be verified only with the pinned key.
        assertEquals(1, keys.forNetwork().size());
        assertArrayEquals(BridgeListKeys.decodeKey(BridgeListKeys.PINNED_KEY),
                keys.forNetwork().get(0));
        // Without local keys, hasLocalKeys reports false.
        assertFalse(BridgeListKeys.pinnedOnly().hasLocalKeys());
    }
}
