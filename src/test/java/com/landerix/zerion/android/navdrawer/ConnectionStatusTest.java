/*
 * Runs a real TorPlugin against TorDaemon over a local control socket in a temporary folder. It
 * checks the events the plugin publishes and the status line that ConnectionStatusViewModel
 * derives from them. Time comes from the now counter, and delayed work is only recorded in
 * scheduled, so a test runs a recheck by hand after moving the clock. newPlugin has to run before
 * model(), because the plugin manager given to the model reads the plugin field when asked.
 * LiveData updates reach observers only when the Robolectric main looper is idled, and waitFor
 * polls a condition for up to 20 s.
 */
package com.landerix.zerion.android.navdrawer;

import static com.landerix.zerion.android.navdrawer.ConnectionStatusResolver.Status;
import static com.landerix.zerion.android.navdrawer.ConnectionStatusResolver.resolve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.melrano.core.api.plugin.Plugin.State.ACTIVE;
import static org.melrano.core.api.plugin.Plugin.State.DISABLED;
import static org.melrano.core.api.plugin.Plugin.State.ENABLING;
import static org.melrano.core.api.plugin.Plugin.State.STARTING_STOPPING;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.landerix.zerion.android.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.network.NetworkStatus;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.plugin.event.TorBootstrapEvent;
import org.melrano.core.api.plugin.event.TorEntryRelayEvent;
import org.melrano.core.api.plugin.event.TransportStateEvent;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.socks.LocalSockets;
import org.melrano.transport.TorBridgeConfigurator;
import org.melrano.transport.TorDaemon;
import org.melrano.transport.TorPlugin;
import org.melrano.transport.TorProcessWatch;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** The Tor plugin over the daemon stand-in, and the launcher's status line that follows it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {

    /**
     * A fresh folder for each test holds the Tor directory and its control socket path, so tests
     * do not reach each other's daemon.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One real bus shared by the plugin, the view model, the publish tracker and the test's own
     * listeners.
     */
    private final EventBusImpl eventBus = new EventBusImpl();
    /**
     * Clock the plugin reads through now::get; it starts at 1,000,000 and moves only when a test
     * adds to it.
     */
    private final AtomicLong now = new AtomicLong(1_000_000);
    /** Tasks the plugin scheduled, run by the test when their time has come. */
    private final List<Runnable> scheduled = new CopyOnWriteArrayList<>();
    /**
     * Watch handed to the plugin; the lost-connection test sets its listener before the plugin
     * starts.
     */
    private final TorProcessWatch watch = new TorProcessWatch();
    /**
     * Transport states in the order they are published, written from the threads that publish
     * events while the test thread reads them.
     */
    private final List<Plugin.State> states = new CopyOnWriteArrayList<>();
    /**
     * Bootstrap percentages in published order, filled by the same listener as states.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Set by newPlugin and left null in statusResolvesByPrecedence, which tearDown allows for.
     */
    private TorPlugin plugin;
    /** The user has not accepted helper transports: Tor runs without bridges. */
    private static final TorBridgeConfigurator NO_BRIDGES = new TorBridgeConfigurator() {
        @Override
        public String pendingHelperPrompt() {
            return null;
        }

        @Override
        public void clearHelperPrompt() {
        }

        @Override
        public List<String> bridgeLines() {
            // An empty list gives the plugin no bridge lines to configure.
            return Collections.emptyList();
        }
    };
    /**
     * Set by newPlugin; tests reach the daemon through the control file inside it.
     */
    private File torDirectory;

    @After
    public void tearDown() {
        // Stops the plugin so its threads and control connection do not carry into the next test.
        if (plugin != null) plugin.stop();
    }

    @Test
    public void statusResolvesByPrecedence() {
        // Each case sets flags that a lower-ranked status would also need, so only precedence
        // decides the result; here the first argument wins although the second, sixth and seventh
        // are set too.
        assertSame(Status.OFFLINE_MODE, resolve(true, true, DISABLED, false, false, true, true, 0));
        assertSame(Status.PAUSED, resolve(false, true, DISABLED, false, false, true, true, 0));
        assertSame(Status.TOR_OFF, resolve(false, false, DISABLED, false, true, true, true, 0));
        // A null Tor state counts as off, even with the fourth and fifth arguments true.
        assertSame(Status.TOR_OFF, resolve(false, false, null, true, true, false, false, 0));
        assertSame(Status.CLOCK_WRONG, resolve(false, false, ACTIVE, false, true, true, true, 0));
        assertSame(Status.ENTRY_RELAY_FAILING,
                resolve(false, false, ACTIVE, false, true, false, true, 100));
        // An active Tor is connected whatever the network says; a failing relay needs it active.
        assertSame(Status.CONNECTED, resolve(false, false, ACTIVE, false, true, false, false, 100));
        assertSame(Status.PUBLISHING, resolve(false, false, ACTIVE, true, false, false, false, 100));
        // With Tor enabling and the fourth argument false the result is NO_INTERNET even though
        // the seventh is true; the same call with the fourth true gives bootstrapping at 40 below.
        assertSame(Status.NO_INTERNET, resolve(false, false, ENABLING, false, false, false, true, 40));
        // STARTING_STOPPING gives STARTING whatever the percentage, here 0.
        assertSame(Status.STARTING,
                resolve(false, false, STARTING_STOPPING, true, false, false, false, 0));
        Status bootstrapping = resolve(false, false, ENABLING, true, false, false, true, 40);
        // assertSame checks that bootstrapping(40) returns the same instance each time, which lets
        // the view model and these tests compare statuses with ==.
        assertSame(Status.bootstrapping(40), bootstrapping);
        assertEquals(40, bootstrapping.getPercentage());
        // The text resource takes the percentage as its format argument, so 40 renders into the
        // expected string.
        assertEquals("Connecting to Tor… 40%", RuntimeEnvironment.getApplication()
                .getString(bootstrapping.getText(), bootstrapping.getPercentage()));
    }

    @Test
    public void burstOfEventsGivesOneUpdate() {
        // A phase length this long means no real progress beyond the first report arrives during
        // the test, leaving the posted events as the only changes.
        newPlugin(60_000);
        plugin.start();
        // The daemon reports 0 % at once and nothing more for a minute.
        waitFor(() -> progress.contains(0));
        // Built after the 0 % report, so the model's starting value, recorded first by observe, is
        // bootstrapping(0).
        ConnectionStatusViewModel model = model();
        List<Status> seen = observe(model.getStatus());
        // Five events, 10 to 50, are posted with no looper idle in between; after the single idle
        // the observer must see only the last one, 50.
        for (int p = 10; p <= 50; p += 10) model.eventOccurred(new TorBootstrapEvent(p));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(Status.bootstrapping(0), Status.bootstrapping(50)), seen);
    }

    @Test
    public void pluginAndStatusLineGoFromStartingToActive() {
        // 50 ms phases let the bootstrap finish well inside waitFor's 20 s while still passing
        // through intermediate percentages.
        newPlugin(50);
        // Model and observer exist before start, so the first status seen is STARTING, before any
        // bootstrap event.
        ConnectionStatusViewModel model = model();
        List<Status> seen = observe(model.getStatus());
        plugin.start();
        // The looper is idled inside the condition, because the observer receives posted values
        // only when the main looper runs.
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return seen.get(seen.size() - 1) == Status.CONNECTED;
        });
        // A clean start publishes exactly two state changes, ENABLING then ACTIVE, and nothing
        // else.
        assertEquals(List.of(ENABLING, ACTIVE), states);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertSame(Status.STARTING, seen.get(0));
        assertEquals(R.string.status_bootstrapping, seen.get(1).getText());
        // At least one later bootstrapping status must have a higher percentage than the first, so
        // the line moved through progress rather than jumping straight to connected.
        assertTrue(seen.stream().anyMatch(st -> st.getText() == R.string.status_bootstrapping
                && st.getPercentage() > seen.get(1).getPercentage()));
    }

    @Test
    public void unansweredWarningFailsEntryRelayOnStatusLine() {
        startActive();
        ConnectionStatusViewModel model = model();
        List<Boolean> failing = new CopyOnWriteArrayList<>();
        eventBus.addListener(e -> {
            if (e instanceof TorEntryRelayEvent) failing.add(((TorEntryRelayEvent) e).isFailing());
        });
        // The bootstrap's own circuit was answered; the warned one is not.
        int before = scheduled.size();
        // scheduled was sized just before this warning, so the first task added afterwards, found
        // at index before, is the recheck it triggers.
        TorDaemon.at(new File(torDirectory, "control")).reportEntryRelayWarning();
        waitFor(() -> scheduled.size() > before);
        Runnable recheck = scheduled.get(before);
        // With the clock 119,999 ms past the warning the recheck leaves the relay healthy; one
        // more millisecond, 120,000 in all, makes the same task mark it failing.
        now.addAndGet(119_999);
        recheck.run();
        assertFalse(plugin.isEntryRelayFailing());
        now.addAndGet(1);
        recheck.run();
        assertTrue(plugin.isEntryRelayFailing());
        // Exactly one TorEntryRelayEvent carrying true is published, so the first recheck, which
        // did not fail, published nothing.
        assertEquals(List.of(true), failing);
        ShadowLooper.idleMainLooper();
        assertSame(Status.ENTRY_RELAY_FAILING, model.getStatus().getValue());
    }

    @Test
    public void clockSkewReportedByTorShowsOnStatusLine() {
        startActive();
        ConnectionStatusViewModel model = model();
        // The plugin must report back the same -3600 seconds the daemon was given, sign included.
        TorDaemon.at(new File(torDirectory, "control")).reportClockSkew(-3600);
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return model.getStatus().getValue() == Status.CLOCK_WRONG;
        });
        assertEquals(-3600, plugin.getCurrentClockSkewSeconds());
    }

    @Test
    public void lostControlConnectionReachesProcessWatch() throws Exception {
        // The listener is set before startActive, so a loss at any point after start counts down
        // the latch.
        CountDownLatch lost = new CountDownLatch(1);
        watch.setListener(lost::countDown);
        startActive();
        ConnectionStatusViewModel model = model();
        // Stopping the daemon ends the control connection; the watch listener, the DISABLED state
        // and TOR_OFF on the line must all follow from that.
        TorDaemon.at(new File(torDirectory, "control")).stop();
        assertTrue(lost.await(10, TimeUnit.SECONDS));
        assertSame(DISABLED, plugin.getState());
        ShadowLooper.idleMainLooper();
        assertSame(Status.TOR_OFF, model.getStatus().getValue());
    }

    /**
     * Uses 10 ms phases and blocks until ACTIVE, so callers begin with a fully bootstrapped
     * plugin.
     */
    private void startActive() {
        newPlugin(10);
        plugin.start();
        waitFor(() -> plugin.getState() == ACTIVE);
    }

    /** A plugin over a daemon stand-in that pauses so long between bootstrap phases. */
    private void newPlugin(long phaseMs) {
        // A static field, so it applies to every daemon created afterwards and stays set across
        // tests in the same JVM until the next newPlugin.
        TorDaemon.phaseMs = phaseMs;
        torDirectory = new File(folder.getRoot(), "tor");
        // The plugin connects to this path through LocalSockets with the 10_000 argument on every
        // connect.
        String control = new File(torDirectory, "control").getAbsolutePath();
        // Scheduler that runs nothing itself: one-off and periodic tasks both land in scheduled,
        // and their executor, delay and interval are ignored.
        TaskScheduler scheduler = new TaskScheduler() {
            @Override
            public void schedule(Runnable task, Executor e, long delay, TimeUnit unit) {
                scheduled.add(task);
            }

            @Override
            public void scheduleWithFixedDelay(Runnable task, Executor e, long delay,
                    long interval, TimeUnit unit) {
                scheduled.add(task);
            }
        };
        // The plugin gets the Tor directory, a SOCKS path inside it, the control socket supplier,
        // the bus, and a cached thread pool as executor. It also gets the recording scheduler, the
        // test clock, the shared watch and the no-bridge configurator.
        plugin = new TorPlugin(torDirectory, new File(torDirectory, "socks"),
                () -> LocalSockets.connect(control, 10_000), eventBus,
                Executors.newCachedThreadPool(), scheduler, now::get, watch, NO_BRIDGES);
        // Added after the plugin is built but before any test starts it, so the first ENABLING and
        // 0 % events are caught; each newPlugin call adds one more listener to the bus.
        eventBus.addListener(e -> {
            if (e instanceof TransportStateEvent) states.add(((TransportStateEvent) e).getState());
            else if (e instanceof TorBootstrapEvent)
                progress.add(((TorBootstrapEvent) e).getPercentage());
        });
    }

    /** The view model over the plugin, as the launcher gets it, with the network up. */
    private ConnectionStatusViewModel model() {
        // Knows only the current plugin and reports neither offline mode nor paused connections,
        // so the model never sees those conditions.
        PluginManager pluginManager = new PluginManager() {
            @Override
            public Plugin getPlugin(TransportId t) {
                // Reads the plugin field at call time and returns null for any other transport id.
                return t.equals(plugin.getId()) ? plugin : null;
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
        // Registry with no connected contacts and no effect on register or unregister, handed only
        // to the publish tracker.
        ConnectionRegistry registry = new ConnectionRegistry() {
            @Override
            public void registerConnection(ContactId c, TransportId t) {
            }

            @Override
            public void unregisterConnection(ContactId c, TransportId t) {
            }

            @Override
            public boolean isConnected(ContactId c) {
                return false;
            }

            @Override
            public Collection<ContactId> getConnectedContacts(TransportId t) {
                return Collections.emptyList();
            }
        };
        // The network supplier returns a fresh NetworkStatus(true) on every call; the tracker
        // shares the model's bus and plugin manager.
        return ConnectionStatusViewModel_Factory.newInstance(eventBus, pluginManager,
                () -> new NetworkStatus(true),
                TorPublishTracker_Factory.newInstance(eventBus, pluginManager, registry));
    }

    /** The value the LiveData holds and those it takes from now on. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Status> observe(LiveData data) {
        List<Status> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner and is never removed, so the list keeps growing
        // until the test ends.
        data.observeForever((Observer) o -> seen.add((Status) o));
        return seen;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is tried every 10 ms, and an AssertionError fails the test once 20 s have
        // passed without it holding.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt also fails the test, wrapped so that waitFor declares no checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }
}
