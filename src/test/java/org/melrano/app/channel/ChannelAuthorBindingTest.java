/*
 * Exercises ChannelAuthorBinding and ChannelAuthorPins over a real database opened in a temporary
 * folder. A Session decides whether an author's 32-byte key may pair with a given ML key. It
 * judges this from the channel state (publisher and delegation certificates) or from pins. bind
 * holds a pair for the rest of the walk, and commit writes new pins through the settings manager.
 * Later stores over the same settings read those pins back. The remaining tests cover the digest
 * over reaction and comment pairs, pin put, seeding and trimming, and the per-channel markers.
 */
package org.melrano.app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.app.api.channel.ChannelComment;
import org.melrano.app.api.channel.ChannelDelegationCert;
import org.melrano.app.api.channel.ChannelReaction;
import org.melrano.app.api.channel.ChannelState;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.crypto.CryptoComponentImpl_Factory;
import org.melrano.core.crypto.CryptoModule;
import org.melrano.core.crypto.CryptoModule_ProvideCryptoComponentFactory;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;

/** Author bindings checked against the state, delegations and TOFU pins kept in settings. */
public class ChannelAuthorBindingTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final CryptoComponent crypto = CryptoModule_ProvideCryptoComponentFactory
            .provideCryptoComponent(new CryptoModule(), CryptoComponentImpl_Factory.newInstance());
    /**
     * key fills every byte with 0xA0 + fill, so different fills give different keys; 32 bytes is
     * used for the channel and the Ed keys, and 1952 for the ML keys.
     */
    private final byte[] channel = key(32, 9);
    private final byte[] publisherEd = key(32, 1), publisherMl = key(1952, 1);
    private final byte[] delegateEd = key(32, 2), delegateMl = key(1952, 2);
    private final byte[] retiredEd = key(32, 3), retiredMl = key(1952, 3);
    private final byte[] authorEd = key(32, 4), authorMl = key(1952, 4), otherMl = key(1952, 5);
    /**
     * A holder that names no authors, so nothing is spared when pins are trimmed.
     */
    private final ChannelAuthorPins.Held none = Collections::emptySet;
    private DatabaseComponentImpl db;
    private SettingsManager settings;
    private ChannelAuthorPins pins;

    private static byte[] key(int length, int fill) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) (0xA0 + fill));
        return b;
    }

    @Before
    public void setUp() {
        // Each test gets an empty database in its own temporary folder, and it must be opened
        // before the settings manager is built over it.
        db = new DatabaseComponentImpl(folder.getRoot(), new EventBusImpl());
        db.open();
        settings = SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                new SettingsModule(), db);
        // The pins come from ChannelModule, the same way the program builds them.
        pins = new ChannelModule().provideChannelAuthorPins(settings);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private ChannelState state(byte[] publisherMlDsaPubKey) {
        // The delegate comes from the first certificate list and the retired author from the
        // second; the test below admits both with their certified keys.
        return new ChannelState(channel, publisherEd, publisherMlDsaPubKey,
                List.of(new ChannelDelegationCert(delegateEd, delegateMl)),
                List.of(new ChannelDelegationCert(retiredEd, retiredMl)));
    }

    @Test
    public void pairIsBoundOnCommitAndAChangedKeyIsRefused() {
        ChannelAuthorBinding.Session walk =
                new ChannelAuthorBinding.Session(crypto, pins, state(publisherMl));
        assertTrue(walk.admits(authorEd, authorMl));
        walk.bind(authorEd, authorMl);
        // Bound for the rest of the walk, pinned only on commit
        assertFalse(walk.admits(authorEd, otherMl));
        assertNull(pins.get(channel, authorEd));
        walk.commit(none);
        assertArrayEquals(ChannelAuthorBinding.keyHash(crypto, authorMl),
                pins.get(channel, authorEd));

        // A fresh ChannelAuthorPins over the same settings still refuses otherMl, so the pin is
        // read from storage rather than from the first session.
        ChannelAuthorBinding.Session next = new ChannelAuthorBinding.Session(crypto,
                new ChannelAuthorPins(settings), state(publisherMl));
        assertTrue(next.admits(authorEd, authorMl));
        assertFalse(next.admits(authorEd, otherMl));
        // A key one byte short of 1952, and a null key, are both refused.
        assertFalse(next.admits(authorEd, new byte[1951]));
        assertFalse(next.admits(authorEd, null));
    }

    @Test
    public void publisherAndDelegatesBindToTheStateKeys() {
        ChannelAuthorBinding.Session walk =
                new ChannelAuthorBinding.Session(crypto, pins, state(publisherMl));
        assertTrue(walk.admits(publisherEd, publisherMl));
        assertFalse(walk.admits(publisherEd, authorMl));
        // Binding the publisher to a key the state does not name still writes no pin at commit.
        walk.bind(publisherEd, authorMl);
        assertTrue(walk.admits(delegateEd, delegateMl));
        assertFalse(walk.admits(delegateEd, authorMl));
        assertTrue(walk.admits(retiredEd, retiredMl));
        assertFalse(walk.admits(retiredEd, authorMl));
        walk.commit(none);
        // Keys known from the state are never pinned
        assertTrue(pins.getAll(channel).isEmpty());

        // A publisher with no ML-DSA key in the state binds to nothing
        ChannelAuthorBinding.Session keyless =
                new ChannelAuthorBinding.Session(crypto, pins, state(null));
        assertFalse(keyless.admits(publisherEd, publisherMl));

        // Two certificates naming different keys for one delegate make it unbindable
        ChannelAuthorBinding.Session torn = new ChannelAuthorBinding.Session(crypto, pins,
                new ChannelState(channel, publisherEd, publisherMl,
                        List.of(new ChannelDelegationCert(delegateEd, delegateMl)),
                        List.of(new ChannelDelegationCert(delegateEd, otherMl))));
        assertFalse(torn.admits(delegateEd, delegateMl));
    }

    @Test
    public void digestIgnoresOrderDuplicatesAndMalformedPairs() {
        ChannelReaction a = new ChannelReaction(authorEd, authorMl);
        ChannelReaction b = new ChannelReaction(delegateEd, delegateMl);
        // Reaction a appears twice and once more as a comment, and the comment with a null key is
        // dropped, so the set of pairs is {a, b}. The second digest has the same set reached
        // another way and must be equal.
        byte[] digest = ChannelAuthorBinding.digest(crypto, List.of(a, b, a),
                List.of(new ChannelComment(authorEd, authorMl),
                        new ChannelComment(authorEd, null)));
        assertEquals(32, digest.length);
        assertArrayEquals(digest, ChannelAuthorBinding.digest(crypto, List.of(),
                List.of(new ChannelComment(delegateEd, delegateMl),
                        new ChannelComment(authorEd, authorMl))));
        assertFalse(Arrays.equals(digest,
                ChannelAuthorBinding.digest(crypto, List.of(a), List.of())));
        // Same author keys as b but a different ML key, so the pair differs and so does the
        // digest.
        assertFalse(Arrays.equals(digest, ChannelAuthorBinding.digest(crypto,
                List.of(a, new ChannelReaction(delegateEd, otherMl)), List.of())));
    }

    private static Map<String, byte[]> pinsOf(int... fills) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        for (int fill : fills) {
            map.put(ChannelStore.hex(key(32, fill)), key(32, fill + 16));
        }
        return map;
    }

    @Test
    public void putKeepsTheFirstPinAndTrimSparesHeldAuthors() {
        // A row that is not hex reads as no pin, and put replaces it
        Settings bad = new Settings();
        // The row is merged straight into the channel's pin namespace, bypassing put.
        bad.put(ChannelStore.hex(key(32, 1)), "0:zz");
        settings.mergeSettings(bad, ChannelAuthorPins.namespace(channel));
        assertNull(pins.get(channel, key(32, 1)));
        // Author 1 is now pinned to key(32, 17).
        pins.put(channel, pinsOf(1), none);
        Map<String, byte[]> changed = pinsOf(2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        // Author 1 is offered a different key here, but the first pin stays, as the next assertion
        // shows; changed holds 16 authors, 1 to 16.
        changed.put(ChannelStore.hex(key(32, 1)), key(32, 40));
        // 16 pins take the path that reads the namespace once
        pins.put(channel, changed, none);
        assertArrayEquals(key(32, 17), pins.get(channel, key(32, 1)));
        assertArrayEquals(key(32, 18), pins.get(channel, key(32, 2)));
        assertEquals(16, pins.getAll(channel).size());

        // Seeding trims to max, oldest counters first, sparing held authors
        byte[] other = key(32, 8);
        // A store capped at 2 pins per channel.
        ChannelAuthorPins small = new ChannelAuthorPins(settings, 2);
        Set<String> held = Set.of(ChannelStore.hex(key(32, 1)));
        // Four pins go into a cap of 2: author 1 is held and stays, authors 2 and 3 are dropped as
        // the oldest, and author 4 remains.
        small.seed(other, pinsOf(1, 2, 3, 4), () -> held);
        assertEquals(Set.of(ChannelStore.hex(key(32, 1)), ChannelStore.hex(key(32, 4))),
                small.getAll(other).keySet());
    }

    @Test
    public void markersPersistAndRemoveAllClearsThem() {
        assertFalse(pins.seeded(channel));
        assertFalse(pins.boundReplies(channel));
        pins.seed(channel, pinsOf(1), none);
        pins.markBoundReplies(channel);
        // A new store over the same settings sees both markers and the pin, so all of them are
        // persisted, not cached.
        ChannelAuthorPins reopened = new ChannelAuthorPins(settings);
        assertTrue(reopened.seeded(channel));
        assertTrue(reopened.boundReplies(channel));
        assertEquals(1, reopened.getAll(channel).size());

        reopened.removeAll(channel);
        assertFalse(reopened.seeded(channel));
        assertFalse(reopened.boundReplies(channel));
        assertTrue(reopened.getAll(channel).isEmpty());
        // removeAll leaves the channel's whole settings namespace empty, markers included.
        assertTrue(settings.getSettings(ChannelAuthorPins.namespace(channel)).isEmpty());
    }
}
