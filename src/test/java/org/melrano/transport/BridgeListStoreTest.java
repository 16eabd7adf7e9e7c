/*
 * Tests BridgeListStore against settings kept in a real database: the verdict it gives each
 * offered bridge list, what it reports as current, and how it records recent use of the built-in
 * bridges for each owner. Time comes from the mutable now field through a supplier, so tests move
 * the clock by adding days; the owner also comes from a supplier. newStore builds a second store
 * over the same settings to show what survives across instances. The keys are made afresh on each
 * run: PINNED signs lists from the network, and LOCAL is trusted only when the list comes from an
 * installed plugin.
 */
package org.melrano.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Collections;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.tor.BridgeList;
import org.melrano.tor.BridgeListKeys;
import org.melrano.tor.BridgeListTest;
import org.melrano.tor.CircumventionProvider.BridgeType;

/** The bridge list store over the real settings: what it takes, what it refuses, what it notes. */
public class BridgeListStoreTest {

    /**
     * An obfs4 line with a 40-digit fingerprint and a 70-character certificate; it is public so
     * that other tests can share it.
     */
    public static final String LINE = "obfs4 85.31.186.98:443 " + "AB".repeat(20) + " cert="
            + "A".repeat(70) + " iat-mode=0";
    /**
     * 86,400,000 milliseconds; the long factor makes the product long.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A signing key for the network, and one trusted for local files only. */
    public static final Ed25519PrivateKeyParameters PINNED =
            new Ed25519PrivateKeyParameters(new SecureRandom());
    public static final Ed25519PrivateKeyParameters LOCAL =
            new Ed25519PrivateKeyParameters(new SecureRandom());
    /**
     * The first list holds network keys and the second keys for local files only, which is why
     * LOCAL signs only when fromInstalledPlugin is true.
     */
    public static final BridgeListKeys KEYS = new BridgeListKeys(
            Collections.singletonList(PINNED.generatePublicKey().getEncoded()),
            Collections.singletonList(LOCAL.generatePublicKey().getEncoded()));

    private DatabaseComponentImpl db;
    private SettingsManager settings;
    /**
     * Five seconds after the start of a fixed day, so now / DAY_MS gives that day's epoch number
     * and small clock moves stay within the day.
     */
    private long now = LocalDate.of(2026, 12, 13).toEpochDay() * DAY_MS + 5000;
    private BridgeListStore store;

    /** A list with the sequence number, issued and expiring the given days from today. */
    public static byte[] list(long seq, long issuedDays, long expiresDays, long today) {
        // The issue and expiry days are today plus the offsets, so negative offsets give days in
        // the past.
        LocalDate day = LocalDate.ofEpochDay(today);
        return ("{\"context\": \"zerion-bridge-list-v1\", \"seq\": " + seq + ", \"issued\": \""
                + day.plusDays(issuedDays) + "\", \"expires\": \"" + day.plusDays(expiresDays)
                + "\", \"bridges\": {\"obfs4-default\": [\"" + LINE + "\"]}}")
                .getBytes(StandardCharsets.US_ASCII);
    }

    private BridgeListStore.Verdict offer(Ed25519PrivateKeyParameters key, long seq,
            long issuedDays, long expiresDays, boolean fromInstalledPlugin) {
        // Today is taken from now on each call, so the lists follow any move of the clock.
        byte[] doc = list(seq, issuedDays, expiresDays, now / DAY_MS);
        // The document is signed with the chosen key; fromInstalledPlugin decides whether the
        // local keys count.
        return store.offer(doc, BridgeListTest.sign(key, doc), fromInstalledPlugin);
    }

    private BridgeListStore newStore(String owner) {
        // Each store gets a fixed owner but reads the shared now field, so clock moves reach
        // stores built earlier.
        return new BridgeListStore(settings, () -> now, KEYS, () -> owner);
    }

    @Before
    public void setUp() {
        EventBusImpl eventBus = new EventBusImpl();
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        db.open();
        // The manager comes from the settings module's provider method, the same way the
        // application builds it.
        settings = SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                new SettingsModule(), db);
        store = newStore("tor");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void aNewerSignedListIsStoredAndAnEqualSeqIsNotNewer() {
        // Nothing is stored yet, so there is no current list.
        assertNull(store.current());
        assertEquals(BridgeListStore.Verdict.ACCEPTED, offer(PINNED, 5, 0, 30, false));
        // A new store reads the accepted list back from the settings.
        BridgeList current = newStore("tor").current();
        assertEquals(5, current.getSeq());
        assertEquals(Collections.singletonList(LINE), current.lines(BridgeType.DEFAULT_OBFS4));
        // An equal sequence number does not count as newer.
        assertEquals(BridgeListStore.Verdict.NOT_NEWER, offer(PINNED, 5, 0, 30, false));
        // The bundled list's seq is the floor even with nothing stored above it
        assertEquals(BridgeListStore.Verdict.NOT_NEWER, offer(PINNED, 1, 0, 30, false));
        // The local key is accepted because fromInstalledPlugin is true, and seq 6 is above both
        // the stored list and the bundled floor.
        assertEquals(BridgeListStore.Verdict.ACCEPTED, offer(LOCAL, 6, 0, 30, true));
        assertEquals(6, store.highestSeq());
        // Once it has expired, the stored list is no longer current
        now += 31 * DAY_MS;
        assertNull(store.current());
    }

    @Test
    public void badSignaturesAndListsOutsideTheirDaysAreRefused() {
        // A local key signs for local files only, and an unknown key for nothing
        assertEquals(BridgeListStore.Verdict.BAD_SIGNATURE, offer(LOCAL, 5, 0, 30, false));
        // A freshly generated key is unknown even for a list from an installed plugin.
        assertEquals(BridgeListStore.Verdict.BAD_SIGNATURE, offer(
                new Ed25519PrivateKeyParameters(new SecureRandom()), 5, 0, 30, true));
        // The list expired the day before today.
        assertEquals(BridgeListStore.Verdict.EXPIRED, offer(PINNED, 5, -30, -1, false));
        // An issue day two days ahead is too far in the future.
        assertEquals(BridgeListStore.Verdict.NOT_YET_VALID, offer(PINNED, 5, 2, 30, false));
        // One day ahead is allowed for clocks that lag
        assertEquals(BridgeListStore.Verdict.ACCEPTED, offer(PINNED, 5, 1, 30, false));
        // Empty input is classed as MALFORMED, not BAD_SIGNATURE, so the format is judged before
        // any signature check.
        assertEquals(BridgeListStore.Verdict.MALFORMED,
                store.offer(new byte[0], new byte[0], false));
    }

    @Test
    public void builtInUseIsNotedPerOwnerForThirtyDays() {
        assertFalse(store.builtInBridgesRecent());
        // Passing true records the use under today's day and this store's owner.
        store.noteBuiltInBridges(true);
        assertTrue(store.builtInBridgesRecent());
        // Another process of the same owner reads it from the settings
        assertTrue(newStore("tor").builtInBridgesRecent());
        // Another owner's record is not recent, and is deleted
        assertFalse(newStore("other").builtInBridgesRecent());
        // A read by another owner deletes the stored day key.
        assertNull(settings.getSetting(BridgeListStore.NAMESPACE,
                BridgeListStore.KEY_BUILT_IN_DAY));
        // With the record gone, the original owner no longer sees recent use either.
        assertFalse(newStore("tor").builtInBridgesRecent());

        store.noteBuiltInBridges(true);
        // Passing false after true does not clear the record; it is still recent below.
        store.noteBuiltInBridges(false);
        // Exactly RECENT_BRIDGE_DAYS later the record still counts as recent, and one day more it
        // does not.
        now += BridgeListStore.RECENT_BRIDGE_DAYS * DAY_MS;
        assertTrue(newStore("tor").builtInBridgesRecent());
        now += DAY_MS;
        assertFalse(newStore("tor").builtInBridgesRecent());
        // Once the record is stale, the owner key is removed as well.
        assertNull(settings.getSetting(BridgeListStore.NAMESPACE,
                BridgeListStore.KEY_BUILT_IN_OWNER));
    }
}
