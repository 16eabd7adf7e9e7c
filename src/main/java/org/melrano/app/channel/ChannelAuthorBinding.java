package org.melrano.app.channel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.melrano.app.api.channel.ChannelComment;
import org.melrano.app.api.channel.ChannelDelegationCert;
import org.melrano.app.api.channel.ChannelReaction;
import org.melrano.app.api.channel.ChannelState;
import org.melrano.core.api.crypto.CryptoComponent;

/**
 * Binds the Ed25519 key that signs a comment or reaction to the hash of its author's ML-DSA key.
 */
final class ChannelAuthorBinding {

    /** Domain separator for the hash of an author's ML-DSA public key. */
    static final String LABEL_AUTHOR_KEY = "org.melrano/CHANNEL_AUTHOR_KEY";

    /** Domain separator for the author bindings commitment. */
    static final String LABEL_AUTHOR_BINDINGS = "org.melrano/CHANNEL_AUTHOR_BINDINGS";

    /** One binding: {@code ed25519_pub[32] || ml_dsa_hash[32]}. */
    static final int BINDING_BYTES = 32 + 32;

    /**
     * Byte length of a raw Ed25519 public key; it also sets where the ML-DSA hash starts inside a
     * binding.
     */
    static final int ED25519_PUBLIC_KEY_BYTES = 32;

    /** Point reads of the pin store before a session reads the whole namespace at once. */
    private static final int SINGLE_READS = 32;

    /** Marks an Ed25519 key that binds to no well-formed ML-DSA key. */
    private static final byte[] UNBINDABLE = new byte[0];

    private ChannelAuthorBinding() {
    }

    /** Checks the lengths of an author key pair before any hashing. */
    static boolean wellFormed(byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey) {
        // The ML-DSA length is fixed at 1952, so keys of any other size are rejected before they
        // are hashed.
        return authorEd25519PubKey != null && authorEd25519PubKey.length == ED25519_PUBLIC_KEY_BYTES
            && authorMlDsaPubKey != null
            && authorMlDsaPubKey.length == 1952;
    }

    /** As {@link #wellFormed(byte[], byte[])}, and also requires the third array to be 3373 bytes. */
    static boolean wellFormed(byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey,
                              byte[] signature) {
        return wellFormed(authorEd25519PubKey, authorMlDsaPubKey)
            && signature != null
            && signature.length == 3373;
    }

    /** The shared marker for a key that cannot be bound. */
    static byte[] unbindable() {
        return UNBINDABLE;
    }

    /** Unsigned byte-wise comparison, so the binding order is stable on either side. */
    private static int compare(byte[] a, byte[] b) {
        // Bytes are compared as unsigned values, so 0x80 sorts after 0x7F; with signed bytes both
        // sides could order bindings differently and reach different digests.
        for (int i = 0; i < a.length && i < b.length; i++) {
            int diff = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        // A strict prefix sorts first; bindings all share one length, so this only matters for
        // other callers.
        return a.length - b.length;
    }

    /**
     * The author bindings commitment. Bindings are sorted and de-duplicated, so the digest does
     * not depend on the order the entries were listed in.
     */
    static byte[] digest(CryptoComponent crypto, List<ChannelReaction> reactions,
                         List<ChannelComment> comments) {
        Hashes hashes = new Hashes(crypto);
        // Arrays don't define content equality, so the comparator is what merges duplicate
        // bindings: one author seen in ten reactions adds one entry.
        TreeSet<byte[]> bindings = new TreeSet<>(ChannelAuthorBinding::compare);

        for (ChannelReaction r : reactions) {
            add(hashes, bindings, r.getSignerEd25519PubKey(), r.getSignerMlDsaPubKey());
        }
        for (ChannelComment c : comments) {
            add(hashes, bindings, c.getAuthorEd25519PubKey(), c.getAuthorMlDsaPubKey());
        }

        // The layout is a 4-byte big-endian count followed by 64-byte bindings; three bindings
        // give 4 + 3 * 64 = 196 bytes. With no valid entries the count is 0 and only those 4 bytes
        // are hashed.
        ByteBuffer encoded = ByteBuffer.allocate(4 + bindings.size() * BINDING_BYTES);
        encoded.putInt(bindings.size());
        for (byte[] binding : bindings) {
            encoded.put(binding);
        }

        return crypto.hash(LABEL_AUTHOR_BINDINGS, encoded.array());
    }

    /** Hash of an ML-DSA public key under {@link #LABEL_AUTHOR_KEY}. */
    static byte[] keyHash(CryptoComponent crypto, byte[] authorMlDsaPubKey) {
        return crypto.hash(LABEL_AUTHOR_KEY, authorMlDsaPubKey);
    }

    /** Adds the binding for a well-formed key pair; other pairs are skipped. */
    private static void add(Hashes hashes, Set<byte[]> bindings,
                            byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey) {
        // Malformed pairs are skipped and not rejected, so they leave the digest unchanged.
        if (authorMlDsaPubKey == null || !wellFormed(authorEd25519PubKey, authorMlDsaPubKey)) {
            return;
        }

        byte[] binding = new byte[BINDING_BYTES];
        System.arraycopy(authorEd25519PubKey, 0, binding, 0, ED25519_PUBLIC_KEY_BYTES);
        byte[] keyHash = Hashes.hashOf(hashes, authorMlDsaPubKey);
        System.arraycopy(keyHash, 0, binding, ED25519_PUBLIC_KEY_BYTES, keyHash.length);
        bindings.add(binding);
    }

    /** Per-call memo of ML-DSA key hashes, so a key seen several times is hashed once. */
    private static final class Hashes {

        private final CryptoComponent crypto;
        /** Keyed by the key bytes, not by array identity. */
        private final Map<ByteBuffer, byte[]> byKey = new HashMap<>();

        private Hashes(CryptoComponent crypto) {
            this.crypto = crypto;
        }

        static byte[] hashOf(Hashes cache, byte[] authorMlDsaPubKey) {
            return cache.cachedKeyHash(authorMlDsaPubKey);
        }

        private byte[] cachedKeyHash(byte[] authorMlDsaPubKey) {
            // The buffer wraps the caller's array without copying, so its equality and hash code
            // follow the array's contents; the array must not change while it is in the map.
            ByteBuffer key = ByteBuffer.wrap(authorMlDsaPubKey);
            byte[] hit = byKey.get(key);
            if (hit != null) {
                return hit;
            }
            byte[] computed = ChannelAuthorBinding.keyHash(crypto, authorMlDsaPubKey);
            byKey.put(key, computed);
            return computed;
        }
    }

    /**
     * Per-walk view of author bindings for one channel.
     *
     * {@code expected} is keyed by the hex Ed25519 key and holds {@link #unbindable} too, so each
     * key is looked up once. {@code fresh} holds the bindings this walk accepted unpinned; they
     * are written to the pin store only on {@link #commit}.
     */
    static final class Session {
        private final CryptoComponent crypto;
        private final ChannelAuthorPins pins;
        private final ChannelState state;

        private final Map<String, byte[]> expected = new HashMap<>();
        private final Map<String, byte[]> fresh = new LinkedHashMap<>();
        private Map<String, byte[]> stored;
        private int reads;

        Session(CryptoComponent crypto, ChannelAuthorPins pins, ChannelState state) {
            this.crypto = crypto;
            this.pins = pins;
            this.state = state;
        }

        private byte[] expectedFor(byte[] authorEd25519PubKey) {
            String authorHex = ChannelStore.hex(authorEd25519PubKey);
            // containsKey is checked and not a null get, because a cached null means no binding is
            // known; otherwise each call would repeat the pin-store and delegation lookup.
            if (expected.containsKey(authorHex)) {
                return expected.get(authorHex);
            }
            byte[] binding = lookup(authorEd25519PubKey);
            expected.put(authorHex, binding);
            return binding;
        }

        private byte[] lookup(byte[] authorEd25519PubKey) {
            // The publisher's own key is never taken from pins or delegations; it binds only to
            // the ML-DSA key held in the channel state.
            if (Arrays.equals(authorEd25519PubKey, state.getPublisherEd25519PubKey())) {
                byte[] publisherMlDsaPubKey = state.getPublisherMlDsaPubKey();
                if (publisherMlDsaPubKey == null
                        || !wellFormed(authorEd25519PubKey, publisherMlDsaPubKey)) {
                    return unbindable();
                }
                return keyHash(crypto, publisherMlDsaPubKey);
            }

            // A stored pin wins over the delegation certificates, so a pin made on first use stays
            // in force even if the certificates later name another key.
            byte[] pinned = pinned(authorEd25519PubKey);
            if (pinned != null) {
                return pinned;
            }

            byte[] found = null;
            List<ChannelDelegationCert> certs =
                new ArrayList<>(state.getActiveDelegations());
            certs.addAll(state.getRetiredDelegations());
            // Active and retired certificates are scanned together. A malformed key, or two
            // certificates for one Ed25519 key that hash to different ML-DSA keys, makes the key
            // unbindable and not just unknown.
            for (ChannelDelegationCert cert : certs) {
                if (!Arrays.equals(cert.getDelegateeEd25519PubKey(), authorEd25519PubKey)) {
                    continue;
                }
                byte[] delegateeMlDsaPubKey = cert.getDelegateeMlDsaPubKey();
                if (!wellFormed(authorEd25519PubKey, delegateeMlDsaPubKey)) {
                    return unbindable();
                }
                byte[] hash = keyHash(crypto, delegateeMlDsaPubKey);
                if (found != null && !Arrays.equals(found, hash)) {
                    return unbindable();
                }
                found = hash;
            }
            // Null means nothing is known about the key, and admits then accepts any well-formed
            // ML-DSA key for it.
            return found;
        }

        /**
         * After {@link #SINGLE_READS} point reads the whole pin namespace is read once and later
         * lookups are answered from it.
         */
        private byte[] pinned(byte[] authorEd25519PubKey) {
            // The counter only advances while stored is null, so the 33rd lookup loads the whole
            // namespace once and no later lookup reaches the store one key at a time.
            if (stored == null && ++reads > SINGLE_READS) {
                stored = pins.getAll(state.getChannelId());
            }
            if (stored != null) {
                return stored.get(ChannelStore.hex(authorEd25519PubKey));
            }
            return pins.get(state.getChannelId(), authorEd25519PubKey);
        }

        /** True when the pair matches the expected binding, or no binding is known yet. */
        boolean admits(byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey) {
            if (authorMlDsaPubKey == null
                    || !wellFormed(authorEd25519PubKey, authorMlDsaPubKey)) {
                return false;
            }
            byte[] expected = expectedFor(authorEd25519PubKey);
            // The unbindable marker is empty, so it never equals a real hash and every pair for
            // that key is refused.
            return expected == null
                || Arrays.equals(expected, keyHash(crypto, authorMlDsaPubKey));
        }

        /** Records a first-seen pair, to be pinned on commit. */
        void bind(byte[] authorEd25519PubKey, byte[] authorMlDsaPubKey) {
            if (authorMlDsaPubKey == null
                    || !wellFormed(authorEd25519PubKey, authorMlDsaPubKey)
                    || expectedFor(authorEd25519PubKey) != null) {
                return;
            }
            String authorHex = ChannelStore.hex(authorEd25519PubKey);
            byte[] binding = keyHash(crypto, authorMlDsaPubKey);
            fresh.put(authorHex, binding);
            // Updating expected as well makes later pairs in the same walk be checked against this
            // binding before it is committed.
            expected.put(authorHex, binding);
        }

        void commit(ChannelAuthorPins.Held held) {
            if (fresh.isEmpty()) {
                return;
            }
            pins.put(state.getChannelId(), fresh, held);
            // After clearing, a second commit writes nothing.
            fresh.clear();
        }
    }

}
