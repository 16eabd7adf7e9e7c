/*
 * Starts the application under Robolectric, waits for its lifecycle to finish starting, and opens
 * the main activity. It then injects ChannelModule.EagerSingletons twice to get the stores the
 * program uses and writes one value into each. Next it opens a second DatabaseComponentImpl on the
 * same db folder and builds new stores over it. It prints and asserts that every value reads back.
 */
package org.melrano.app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landerix.zerion.android.ZerionApplication;
import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;

import org.melrano.app.api.channel.ChannelQueuedItem;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.data.BdfReaderFactoryImpl;
import org.melrano.core.data.BdfWriterFactoryImpl;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;

/**
 * The stores the started program makes keep what they are given: new stores over a second
 * connection to the program's database read it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelModuleTest {

    @Test
    public void storesOfTheRunningProgramPersist() throws Exception {
        // The security provider is registered before the application's startup is awaited, so it
        // is present when startup runs.
        Security.addProvider(new AndroidKeyStoreStandIn());
        ZerionApplication app = (ZerionApplication) RuntimeEnvironment.getApplication();
        // lifecycleManager is a private field, read by reflection; waitForStartup blocks until
        // startup finishes, before any store is used.
        Field lifecycle = ZerionApplication.class.getDeclaredField("lifecycleManager");
        lifecycle.setAccessible(true);
        ((LifecycleManager) lifecycle.get(app)).waitForStartup();
        Robolectric.setupActivity(NavDrawerActivity.class);

        ChannelModule.EagerSingletons stores = new ChannelModule.EagerSingletons();
        app.getApplicationComponent().inject(stores);
        ChannelModule.EagerSingletons again = new ChannelModule.EagerSingletons();
        app.getApplicationComponent().inject(again);
        // Two injections share one outbox object, so the stores are singletons in the application
        // component.
        assertSame(stores.outbox, again.outbox);

        byte[] channel = {0x0C, 0x4A};
        byte[] author = new byte[32], pin = new byte[32];
        author[0] = 1;
        pin[0] = 2;
        // One fixed timestamp serves as now for every write and read, so time-dependent reads see
        // the same clock.
        long now = 1_800_000_000_000L;
        stores.authorPins.put(channel, Map.of(ChannelStore.hex(author), pin),
                Collections::emptySet);
        stores.authorPins.markBoundReplies(channel);
        // The entry's id is 7, which is the key used to read it back below.
        stores.outbox.add(channel, new ChannelOutboxStore.Entry(7, ChannelQueuedItem.Kind.COMMENT,
                3, "hello", 0, true, 0, now, 0, false), now);
        // Candidate 1 is stored with a one-byte capability {5}, which is compared after reopening.
        stores.linkCandidates.add(channel, 1, "origin.onion", new byte[] {5}, false);
        stores.syncStatus.noteSuccess(channel, now);
        stores.syncStatus.addDeletedNotice("Old channel", now);

        // A second connection to the files/db folder; closing it in the finally block releases it
        // even if an assertion fails.
        DatabaseComponentImpl db = new DatabaseComponentImpl(
                new File(app.getFilesDir(), "db"), new EventBusImpl());
        db.open();
        try {
            SettingsManager settings = SettingsModule_ProvideSettingsManagerFactory
                    .provideSettingsManager(new SettingsModule(), db);
            ChannelAuthorPins pins = new ChannelAuthorPins(settings);
            // A new outbox store over the second connection, reading entry 7 of the channel.
            ChannelOutboxStore.Entry entry = new ChannelOutboxStore(settings).get(channel, 7);
            ChannelLinkCandidates.Candidate candidate = new ChannelLinkCandidates(settings,
                    new BdfReaderFactoryImpl(), new BdfWriterFactoryImpl()).get(channel, 1);
            ChannelSyncStatusStore sync = new ChannelSyncStatusStore(settings);
            // The printed lines show what was read back; the assertions below decide the result.
            System.out.println("pin: " + ChannelStore.hex(pins.get(channel, author))
                    + " bound replies: " + pins.boundReplies(channel));
            System.out.println("outbox: " + entry.id + " " + entry.kind + " \"" + entry.text
                    + "\" queued " + entry.queuedAtMs);
            System.out.println("link candidate: " + candidate.id + " " + candidate.origin);
            System.out.println("sync: last ok " + sync.status(channel, now).getLastUpdatedMs()
                    + ", deleted notices " + sync.deletedNotices(now));
            assertArrayEquals(pin, pins.get(channel, author));
            assertEquals("hello", entry.text);
            assertArrayEquals(new byte[] {5}, candidate.capability);
            // The last successful sync time recorded with now comes back unchanged.
            assertEquals(now, sync.status(channel, now).getLastUpdatedMs());
            // The deleted-channel notice added above is the first one listed at the same time.
            assertEquals("Old channel", sync.deletedNotices(now).get(0));
        } finally {
            db.close();
        }
    }
}
