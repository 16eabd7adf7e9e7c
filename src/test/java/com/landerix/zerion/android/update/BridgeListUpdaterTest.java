/*
 * Exercises BridgeListUpdater against a real BridgeListStore on a temporary database and a real
 * BridgeSource, whose endpoint is pointed at a loopback address through shared preferences. The
 * fake scheduler records one-shot checks and their delays but only counts fixed-delay pollers, so
 * tests run checks by hand. The fake plugin manager reports every plugin active and online. Jitter
 * is made predictable by a function returning half the maximum, and time comes from the mutable
 * now field. The tests cover when checks are scheduled, storing a signed list served locally, and
 * the fallback to the built-in list.
 */
package com.landerix.zerion.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.plugin.event.TransportStateEvent;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.tor.BridgeListKeys;
import org.melrano.tor.BridgeListTest;
import org.melrano.transport.BridgeListStore;
import org.melrano.transport.BridgeListStoreTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The updater with the real store and source: when it checks, what it stores, when it falls back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeListUpdaterTest {

    /**
     * One day in milliseconds, used to advance now and to give the test list its day number.
     */
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final EventBusImpl eventBus = new EventBusImpl();
    private final List<Runnable> checks = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private int pollers = 0;
    /**
     * One-shot tasks are kept rather than run, with their delays in milliseconds at the same
     * index, and fixed-delay pollers are only counted.
     */
    private final TaskScheduler scheduler = new TaskScheduler() {
        @Override
        public void schedule(Runnable task, Executor executor, long delay, TimeUnit unit) {
            checks.add(task);
            delays.add(unit.toMillis(delay));
        }

        @Override
        public void scheduleWithFixedDelay(Runnable task, Executor executor, long delay,
                long interval, TimeUnit unit) {
            pollers++;
        }
    };
    /**
     * Every requested transport gets a new plugin that reports ACTIVE and whose start and stop do
     * nothing; the manager is never offline or paused.
     */
    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public Plugin getPlugin(TransportId t) {
            return new Plugin() {
                @Override
                public TransportId getId() {
                    return t;
                }

                @Override
                public State getState() {
                    return State.ACTIVE;
                }

                @Override
                public void start() {
                }

                @Override
                public void stop() {
                }
            };
        }

        @Override
        public boolean isOfflineMode() {
            return false;
        }

        @Override
        public boolean isConnectionsPaused() {
            return false;
        }
    };

    private Application app;
    private DatabaseComponentImpl db;
    private BridgeListStore store;
    /**
     * The store and the updater read time through lambdas over this field, so tests move the clock
     * by assigning it.
     */
    private long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        db.open();
        // The built-in list's key is taken for the network's here, so offering it succeeds
        String builtInKey;
        try (InputStream in = app.getAssets().open("bridges/local-keys")) {
            builtInKey = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        // The store gets two key lists: one holding the decoded built-in key, the other the public
        // key of BridgeListStoreTest.LOCAL, which signs the list served in
        // aLiveListFromALocalServerIsStored.
        BridgeListKeys keys = new BridgeListKeys(
                Collections.singletonList(BridgeListKeys.decodeKey(builtInKey)),
                Collections.singletonList(BridgeListStoreTest.LOCAL.generatePublicKey().getEncoded()));
        store = new BridgeListStore(SettingsModule_ProvideSettingsManagerFactory
                .provideSettingsManager(new SettingsModule(), db), () -> now, keys, () -> "tor");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Jitter max -> max / 2 always picks the midpoint, so the expected times below add half of
     * each jitter constant, and installedVersion is what later appears as fetchedVersion.
     */
    private BridgeListUpdater updater(long installedVersion) {
        return new BridgeListUpdater(eventBus, pluginManager, Runnable::run, scheduler, store,
                BridgeSource.create(app, SocketFactory.getDefault(), BridgeSource.DEFAULT_ENDPOINT),
                () -> now, max -> max / 2, installedVersion);
    }

    /** Points the bridge-list endpoint setting at this machine. */
    private void endpoint(String url) {
        // commit writes synchronously, so the source sees the new endpoint before the next fetch.
        app.getSharedPreferences(BridgeSource.PREFS, Context.MODE_PRIVATE).edit()
                .putString(BridgeSource.PREF_ENDPOINT, url).commit();
    }

    @Test
    public void torBecomingActiveSchedulesOneCheckAndOnePoller() {
        updater(7);
        TransportStateEvent active = new TransportStateEvent(TorConstants.ID, Plugin.State.ACTIVE);
        eventBus.broadcast(new TransportStateEvent(new TransportId("other"), Plugin.State.ACTIVE));
        eventBus.broadcast(new TransportStateEvent(TorConstants.ID, Plugin.State.ENABLING));
        // Events for another transport and for Tor still enabling schedule nothing.
        assertEquals(0, checks.size());
        eventBus.broadcast(active);
        eventBus.broadcast(active);
        // A second ACTIVE report, while the first check is scheduled but not yet run, adds no
        // check.
        assertEquals(1, checks.size());
        assertEquals(1, pollers);
        // With jitter at half, the first delay is START_DELAY_MS plus half of
        // START_DELAY_JITTER_MS.
        assertEquals(BridgeListUpdater.START_DELAY_MS + BridgeListUpdater.START_DELAY_JITTER_MS / 2,
                (long) delays.get(0));
        // Once the check has run, Tor becoming active again brings another, but no second poller
        endpoint("http://127.0.0.1:" + closedPort() + "/");
        checks.get(0).run();
        eventBus.broadcast(active);
        assertEquals(2, checks.size());
        assertEquals(1, pollers);
    }

    @Test
    public void aLiveListFromALocalServerIsStored() throws Exception {
        // A list document with sequence 9, dated with today's day number, now / DAY_MS.
        byte[] doc = BridgeListStoreTest.list(9, 0, 30, now / DAY_MS);
        byte[] sig = BridgeListTest.sign(BridgeListStoreTest.LOCAL, doc);
        // Port 0 lets the system pick a free loopback port, which is read back to build the
        // endpoint.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each handler sends its bytes with their exact length and closes the exchange, and the
        // source requests both the document and its .sig under the endpoint path.
        server.createContext("/v1/bridge-list.json", x -> {
            x.sendResponseHeaders(200, doc.length);
            x.getResponseBody().write(doc);
            x.close();
        });
        server.createContext("/v1/bridge-list.json.sig", x -> {
            x.sendResponseHeaders(200, sig.length);
            x.getResponseBody().write(sig);
            x.close();
        });
        server.start();
        try {
            endpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
            // maybeUpdate completes its fetch before returning, so the server can be stopped
            // straight after.
            updater(7).maybeUpdate();
        } finally {
            server.stop(0);
        }
        // Sequence 9 being current shows the signed list was accepted and stored.
        assertEquals(9, store.current().getSeq());
    }

    @Test
    public void aFailedLiveFetchFallsBackToTheBuiltInListOnlyWhenDue() throws Exception {
        endpoint("http://127.0.0.1:" + closedPort() + "/");
        BridgeListUpdater updater = updater(7);
        // Built-in bridges not used lately: nothing is fetched or saved
        updater.maybeUpdate();
        // nextFetchMs stays 0, showing that no fetch state was saved.
        assertEquals(0, store.fetchState().nextFetchMs);

        // Used lately, and never fetched: due, so the built-in list is offered and settles
        store.noteBuiltInBridges(true);
        updater.maybeUpdate();
        // The expected next fetch is now plus AFTER_SUCCESS_MS plus half its jitter, even though
        // the live fetch failed and the built-in list was offered instead.
        long next = now + BridgeListUpdater.AFTER_SUCCESS_MS
                + BridgeListUpdater.AFTER_SUCCESS_JITTER_MS / 2;
        assertEquals(next, store.fetchState().nextFetchMs);
        assertEquals(7, store.fetchState().fetchedVersion);
        // The offered built-in list is not stored as the current list.
        assertNull(store.current());

        // Not due yet: nothing changes
        now += DAY_MS;
        updater.maybeUpdate();
        assertEquals(next, store.fetchState().nextFetchMs);
        // Another installed version is due at once
        updater(8).maybeUpdate();
        assertEquals(8, store.fetchState().fetchedVersion);
        assertEquals(now + BridgeListUpdater.AFTER_SUCCESS_MS
                + BridgeListUpdater.AFTER_SUCCESS_JITTER_MS / 2, store.fetchState().nextFetchMs);
    }

    private static int closedPort() {
        // Binds a free loopback port and closes the socket at once, returning a port that no
        // longer listens, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
