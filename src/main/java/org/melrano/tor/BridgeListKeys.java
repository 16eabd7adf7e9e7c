package org.melrano.tor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;

/**
 * Trusted public keys for bridge-list signature verification: the pinned
 * production key, plus optional locally supplied keys that are trusted for
 * local-file verification only.
 */
public final class BridgeListKeys {

    /** Raw Ed25519 public key byte length. */
    private static final int KEY_BYTES = 32;

    /** The pinned production key, base64-encoded. */
    public static final String PINNED_KEY =
            "bJJq5mVcoBaEVU3hOWnr+FyR/gPqQKoBk5UbNEYIfN8=";

    /**
     * 43 characters plus one "=" is exactly the base64 length of 32 bytes.
     */
    private static final Pattern KEY =
            Pattern.compile("[A-Za-z0-9+/]{43}=");

    private final List<byte[]> pinned;
    private final List<byte[]> localOnly;

    public BridgeListKeys(List<byte[]> pinned, List<byte[]> localOnly) {
        // Both lists are deep-copied so later changes by the caller do not alter the trusted keys.
        this.pinned = copy(pinned);
        this.localOnly = copy(localOnly);
    }

    /** Returns a defensive deep copy: callers must not mutate trust anchors. */
    private static List<byte[]> copy(List<byte[]> keys) {
        List<byte[]> out = new ArrayList<byte[]>(keys.size());
        for (byte[] k : keys) {
            out.add(k.clone());
        }
        return out;
    }

    /**
     * Decodes one 44-character base64 line. Fails closed on ANY
     * deviation — no whitespace tolerance, no URL-safe alphabet, no
     * missing padding.
     */
    public static byte[] decodeKey(String line) {
        if (!KEY.matcher(line).matches()) {
            throw new IllegalArgumentException();
        }
        // May still throw for an invalid final character; callers get a runtime exception either
        // way.
        byte[] key = Base64.decode(line);
        if (key.length != KEY_BYTES) {
            // Defensive: the pattern already pins the length.
            throw new IllegalArgumentException();
        }
        return key;
    }

    /** The pinned production key and nothing else. */
    public static BridgeListKeys pinnedOnly() {
        // Decoding the pinned key here throws if the constant is ever altered to an invalid form.
        return new BridgeListKeys(
                Collections.singletonList(decodeKey(PINNED_KEY)),
                Collections.<byte[]>emptyList());
    }

    /**
     * Pinned key plus locally supplied keys, which are trusted for
     * local-file verification ONLY. Each entry is one base64 key line.
     */
    public static BridgeListKeys withLocalKeys(List<String> localLines) {
        List<byte[]> local = new ArrayList<byte[]>();
        for (String line : localLines) {
            // One bad line fails the whole call; no partial key set is built.
            local.add(decodeKey(line));
        }
        return new BridgeListKeys(
                Collections.singletonList(decodeKey(PINNED_KEY)),
                local);
    }

    /** Keys trusted when verifying a bridge list from local files. */
    public List<byte[]> forLocalFile() {
        // Pinned keys come first, so a document both would verify reports the pinned key.
        List<byte[]> all = copy(pinned);
        all.addAll(copy(localOnly));
        return all;
    }

    /** Keys trusted for network downloads — pinned only. */
    public List<byte[]> forNetwork() {
        // Local keys are never included, so a network download can only verify with the pinned
        // key.
        return copy(pinned);
    }

    /** Whether any local keys are present. */
    public boolean hasLocalKeys() {
        return !localOnly.isEmpty();
    }
}
