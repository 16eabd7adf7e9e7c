/*
 * Exercises three stores that keep per-channel data in settings, over a real database opened in a
 * temporary folder: the outbox of posts waiting to be sent, the candidate links for reaching a
 * channel, and each channel's sync status along with notices of deleted channels. Each test
 * changes a store obtained from ChannelModule, then builds a fresh store over the same settings,
 * which shows the state was written out and not just held in memory. Every time value is passed
 * into the calls as an offset from T, so no test depends on a real clock.
 */
package org.melrano.app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.app.api.channel.ChannelQueuedItem;
import org.melrano.app.api.channel.ChannelQueuedItem.Kind;
import org.melrano.app.api.channel.ChannelQueuedItem.Reason;
import org.melrano.app.api.channel.ChannelSyncStatus;
import org.melrano.app.channel.ChannelLinkCandidates.Candidate;
import org.melrano.app.channel.ChannelOutboxStore.Entry;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.data.BdfReaderFactoryImpl;
import org.melrano.core.data.BdfWriterFactoryImpl;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;

/** The outbox, link candidates and sync status, kept in settings and read back by new stores. */
public class ChannelStoresTest {

    private static final long DAY = 86_400_000L, T = 100 * DAY;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final ChannelModule module = new ChannelModule();
    private final byte[] channel = {(byte) 0xAB, 1, 2};
    private DatabaseComponentImpl db;
    private SettingsManager settings;

    @Before
    public void setUp() {
        // Each test opens a new database in its own temporary folder, so every store starts empty.
        db = new DatabaseComponentImpl(folder.getRoot(), new EventBusImpl());
        db.open();
        settings = SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                new SettingsModule(), db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static Entry entry(long id, long queuedAtMs) {
        // Only the id and the queue time vary; the text "post <id>" lets reloaded entries be
        // matched to what was added.
        return new Entry(id, Kind.POST, 0, "post " + id, 0, true, 0, queuedAtMs, 0, false);
    }

    private static List<Long> ids(List<Entry> entries) {
        List<Long> ids = new ArrayList<>();
        for (Entry e : entries) ids.add(e.id);
        return ids;
    }

    @Test
    public void outboxFailsWithBackoffUntilTooManyTriesThenRetries() {
        ChannelOutboxStore outbox = module.provideChannelOutboxStore(settings);
        assertTrue(outbox.add(channel, entry(1, T), T));
        assertTrue(outbox.add(channel, entry(2, T), T));
        // The first failure, at T, sets the next try to T plus the base delay and does not demote
        // the entry.
        assertFalse(outbox.fail(channel, 1, T, true));
        assertEquals(T + ChannelOutboxStore.RETRY_BASE_MS, outbox.get(channel, 1).nextTryAtMs);
        // Failures two to five, all reported at T, push the next try to 960_000 ms, or 16 minutes,
        // after T.
        for (int i = 2; i <= 5; i++) assertFalse(outbox.fail(channel, 1, T, false));
        assertEquals(T + 960_000, outbox.get(channel, 1).nextTryAtMs);
        // The sixth failure returns true and leaves the entry not sent with TOO_MANY_TRIES; a
        // seventh returns false, because the entry is no longer waiting.
        assertTrue(outbox.fail(channel, 1, T, false));
        ChannelQueuedItem demoted = outbox.get(channel, 1).toItem();
        assertTrue(demoted.isNotSent());
        assertEquals(Reason.TOO_MANY_TRIES, demoted.getReason());
        assertFalse(outbox.fail(channel, 1, T, false));

        // Marking an entry not sent works only once: the second call returns false, and the reload
        // shows that the first reason, NO_ACCESS, is kept.
        assertTrue(outbox.markNotSent(channel, 2, T, Reason.NO_ACCESS));
        assertFalse(outbox.markNotSent(channel, 2, T, Reason.REFUSED));
        assertTrue(outbox.hasDeniedAccess(channel));
        // Both entries are now not sent, so nothing waits, while entry 2's NO_ACCESS reason counts
        // as denied access.
        assertFalse(outbox.hasWaiting(channel));

        // Retry takes only a not-sent entry, so the second call fails; the first call clears the
        // failures and requeues the entry at the retry time.
        assertTrue(outbox.retry(channel, 1, T + 5));
        assertFalse(outbox.retry(channel, 1, T + 6));
        Entry again = outbox.get(channel, 1);
        assertFalse(again.notSent());
        assertEquals(0, again.failures);
        assertEquals(T + 5, again.queuedAtMs);

        List<Entry> reloaded = new ChannelOutboxStore(settings).list(channel);
        // Entry 1, requeued at T + 5, now lists after entry 2, and its reason, tried flag and text
        // all survive the reload.
        assertEquals(List.of(2L, 1L), ids(reloaded));
        assertEquals(Reason.NO_ACCESS, reloaded.get(0).reason);
        assertTrue(reloaded.get(1).tried);
        assertEquals("post 1", reloaded.get(1).text);
    }

    @Test
    public void outboxExpiresAfterAWeekAndHoldsAtMostFifty() {
        ChannelOutboxStore outbox = module.provideChannelOutboxStore(settings);
        long week = ChannelOutboxStore.MAX_WAIT_MS;
        outbox.add(channel, entry(1, T), T);
        // Expiry falls exactly a week after queueing: one millisecond earlier, age reports no
        // change, and at the week it marks the entry EXPIRED and returns true.
        assertFalse(outbox.age(channel, T + week - 1));
        assertTrue(outbox.age(channel, T + week));
        assertEquals(Reason.EXPIRED, outbox.get(channel, 1).reason);
        // A second week on, the expired entry is dropped, and the empty outbox leaves no settings
        // behind in its namespace.
        assertTrue(outbox.age(channel, T + 2 * week));
        assertTrue(outbox.list(channel).isEmpty());
        assertTrue(settings.getSettings(ChannelOutboxStore.namespace(channel)).isEmpty());

        for (int i = 0; i < ChannelOutboxStore.MAX_ENTRIES; i++) {
            assertTrue(outbox.add(channel, entry(i, T), T));
        }
        // The 51st add is refused while fifty entries are held, and a new store over the same
        // settings sees the same fifty.
        assertFalse(outbox.add(channel, entry(50, T), T));
        assertEquals(ChannelOutboxStore.MAX_ENTRIES,
                new ChannelOutboxStore(settings).list(channel).size());
        // Expired entries are kept a week before they make room
        assertFalse(outbox.add(channel, entry(51, T + week), T + week));
        // No age call comes first, so add ages the outbox itself before checking for room; only
        // entry 52 remains.
        assertTrue(outbox.add(channel, entry(52, T + 2 * week), T + 2 * week));
        assertEquals(List.of(52L), ids(new ChannelOutboxStore(settings).list(channel)));
    }

    @Test
    public void linkCandidatesHoldFourPerChannelAndReload() {
        BdfReaderFactoryImpl readers = new BdfReaderFactoryImpl();
        BdfWriterFactoryImpl writers = new BdfWriterFactoryImpl();
        ChannelLinkCandidates links =
                module.provideChannelLinkCandidates(settings, readers, writers);
        byte[] cap = {1, 2, 3};
        Candidate first = links.add(channel, 1, "a.onion", cap, false);
        // The same origin with an equal capability in a new array returns candidate 1 again, so
        // capabilities are compared by content; a different second argument does not make a new
        // candidate.
        assertEquals(1, links.add(channel, 9, "a.onion", new byte[] {1, 2, 3}, false).id);
        assertEquals(2, links.add(channel, 2, "b.onion", null, false).id);
        links.add(channel, 3, "c.onion", null, false);
        // The same origin with a different capability is a separate candidate, id 4, which fills
        // the channel's four places.
        links.add(channel, 4, "a.onion", new byte[] {4}, false);
        assertNull(links.add(channel, 5, "e.onion", null, false));
        // With the final argument true, an add for origin a.onion on the full channel returns
        // candidate 1 instead of null.
        assertEquals(1, links.add(channel, 6, "a.onion", new byte[] {5}, true).id);

        // The update changes the onion, the reach time and the applied flag, but keeps the origin
        // and capability from the first add; no failure or approval is set.
        links.update(channel, first.withOnion("x.onion").reached(T).applied(true));
        links.remove(channel, 2);
        ChannelLinkCandidates reopened = new ChannelLinkCandidates(settings, readers, writers);
        // The reopened list holds candidates 1, 3 and 4 in that order; candidate 3 was added
        // without a capability.
        List<Candidate> list = reopened.list(channel);
        assertEquals(3, list.size());
        Candidate c = list.get(0);
        assertEquals("x.onion", c.onion);
        assertEquals("a.onion", c.origin);
        assertArrayEquals(cap, c.capability);
        assertTrue(c.applied);
        assertEquals(T, c.lastOkMs);
        assertFalse(c.failed);
        assertNull(c.approvedFor);
        assertNull(list.get(1).capability);
        assertEquals(3, reopened.get(channel, 3).id);
        assertNull(reopened.get(channel, 2));
        // Channels are listed by their lowercase hex id and drop out of the list once their last
        // candidate is removed.
        assertEquals(List.of(ChannelStore.hex(channel)), reopened.channels());

        for (long id : new long[] {1, 3, 4}) reopened.remove(channel, id);
        assertTrue(reopened.channels().isEmpty());
    }

    @Test
    public void syncStatusTracksSuccessFailureAndDormancy() {
        ChannelSyncStatusStore sync = module.provideChannelSyncStatusStore(settings);
        long dormant = ChannelSyncStatusStore.DORMANT_AFTER_MS;
        // With nothing recorded, the store returns the shared UNKNOWN value, which is checked by
        // identity.
        assertSame(ChannelSyncStatus.UNKNOWN, sync.status(channel, T));
        sync.noteFailure(channel, T);
        ChannelSyncStatus s = sync.status(channel, T);
        assertEquals(ChannelSyncStatus.NEVER, s.getLastUpdatedMs());
        assertTrue(s.isLastAttemptFailed());
        assertFalse(s.isDormant());
        // Never reached: dormancy counts from the first failure, which later ones keep
        sync.noteFailure(channel, T + DAY);
        assertTrue(sync.status(channel, T + dormant).isDormant());

        // After a success at T + 2 days, a later failure marks the last attempt failed, but
        // dormancy counts from the success: not dormant one millisecond before T + 2 days +
        // DORMANT_AFTER_MS, dormant at that time.
        sync.noteSuccess(channel, T + 2 * DAY);
        sync.noteFailure(channel, T + 3 * DAY);
        ChannelSyncStatusStore reopened = new ChannelSyncStatusStore(settings);
        s = reopened.status(channel, T + 2 * DAY + dormant - 1);
        assertEquals(T + 2 * DAY, s.getLastUpdatedMs());
        assertTrue(s.isLastAttemptFailed());
        assertFalse(s.isDormant());
        assertTrue(reopened.status(channel, T + 2 * DAY + dormant).isDormant());

        // Removing the channel clears its record: status is UNKNOWN again, and dormantAt reports
        // Long.MAX_VALUE.
        reopened.remove(channel);
        assertSame(ChannelSyncStatus.UNKNOWN, reopened.status(channel, T));
        assertEquals(Long.MAX_VALUE, reopened.dormantAt(channel));
    }

    @Test
    public void deletedNoticesAreKeptThirtyDaysAtMostThirtyTwo() {
        ChannelSyncStatusStore sync = module.provideChannelSyncStatusStore(settings);
        // Names holding a comma and non-ASCII letters read back unchanged through a new store.
        sync.addDeletedNotice("News, daily", T);
        sync.addDeletedNotice("Ünïcode", T + 10 * DAY);
        assertEquals(List.of("News, daily", "Ünïcode"),
                new ChannelSyncStatusStore(settings).deletedNotices(T + 29 * DAY));
        // A notice lasts thirty days: the one added at T is gone at T + 30 days, while the one
        // added ten days later stays.
        assertEquals(List.of("Ünïcode"), sync.deletedNotices(T + 30 * DAY));
        // Dismissing the last notice removes the stored "names" setting instead of leaving it
        // empty.
        sync.dismissDeletedNotice("Ünïcode", T + 30 * DAY);
        assertTrue(sync.deletedNotices(T + 30 * DAY).isEmpty());
        assertNull(settings.getSetting(ChannelSyncStatusStore.NS_DELETED, "names"));

        // Worked case: c0 to c32 are 33 names, so c0 drops to keep 32; re-adding c1 moves it to
        // the end, leaving c2 first and c1 at index 31.
        for (int i = 0; i < 33; i++) sync.addDeletedNotice("c" + i, T);
        // A repeated deletion moves to the newest place
        sync.addDeletedNotice("c1", T);
        List<String> kept = sync.deletedNotices(T);
        assertEquals(ChannelSyncStatusStore.MAX_DELETED_NOTICES, kept.size());
        assertEquals("c2", kept.get(0));
        assertEquals("c1", kept.get(31));
        // Purging at T + 30 days drops every notice added at T, and the setting goes with them.
        sync.purgeDeletedNotices(T + 30 * DAY);
        assertNull(settings.getSetting(ChannelSyncStatusStore.NS_DELETED, "names"));
    }
}
