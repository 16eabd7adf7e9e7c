package com.landerix.zerion.android.update;

import android.app.Application;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongUnaryOperator;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.SocketFactory;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.TransportStateEvent;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.transport.BridgeListStore;

/**
 * Keeps the known-bridge list current by fetching it over Tor (see
 * {@link BridgeSource#create}), falling back to the built-in list.
 *
 * <p>Checks run only while Tor is active: once shortly after Tor
 * becomes active and then every {@link #TICK_MS} milliseconds. The
 * next fetch times are spread by random jitter.</p>
 */
@Singleton
public class BridgeListUpdater implements EventListener {

    /** Delay before the next fetch after a successful one. */
    static final long AFTER_SUCCESS_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * The jitter is added to the base, so the next fetch falls 1 to 3 days after a success;
     * MAX_AHEAD_MS uses the same sum.
     */
    static final long AFTER_SUCCESS_JITTER_MS = TimeUnit.DAYS.toMillis(2);
    /** Delay before the next fetch after a failed one. */
    static final long AFTER_FAILURE_MS = TimeUnit.HOURS.toMillis(3);
    /**
     * Gives a retry 3 to 6 hours after a failed fallback.
     */
    static final long AFTER_FAILURE_JITTER_MS = TimeUnit.HOURS.toMillis(3);
    /** Delay of the first check after Tor becomes active. */
    static final long START_DELAY_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * The start check runs 1 to 10 minutes after Tor becomes active.
     */
    static final long START_DELAY_JITTER_MS = TimeUnit.MINUTES.toMillis(9);
    /** Interval of the periodic check while Tor runs. */
    static final long TICK_MS = TimeUnit.HOURS.toMillis(6);

    /** A stored next fetch time further ahead than this counts as due. */
    static final long MAX_AHEAD_MS = AFTER_SUCCESS_MS + AFTER_SUCCESS_JITTER_MS;

    interface Clock {
        long currentMillis();
    }

    /**
     * Guards against two updates running at once when the start check and the periodic tick
     * overlap.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Once set it is never cleared, so the periodic poller is scheduled at most once per instance,
     * even if Tor stops and starts again.
     */
    private final AtomicBoolean ticking = new AtomicBoolean(false);
    /** Set while a delayed start check is scheduled. */
    private final AtomicBoolean startPending = new AtomicBoolean(false);

    private final PluginManager pluginManager;
    private final Executor ioExecutor;
    private final TaskScheduler scheduler;
    private final BridgeListStore store;
    private final BridgeSource source;
    private final Clock clock;
    private final LongUnaryOperator jitter;
    private final long installedVersion;

    @Inject
    public BridgeListUpdater(
            Application app,
            EventBus eventBus,
            PluginManager pluginManager,
            SocketFactory torSockets,
            @IoExecutor Executor ioExecutor,
            TaskScheduler scheduler,
            BridgeListStore store) {
        // The trailing number is compared with the stored fetchedVersion; a stored value that
        // differs makes the built-in list count as due.
        this(eventBus, pluginManager, ioExecutor, scheduler, store,
                BridgeSource.create(
                        app, torSockets, BridgeSource.DEFAULT_ENDPOINT),
                System::currentTimeMillis,
                randomJitter(),
                31800L);
    }

    BridgeListUpdater(
            EventBus eventBus,
            PluginManager pluginManager,
            Executor ioExecutor,
            TaskScheduler scheduler,
            BridgeListStore store,
            BridgeSource source,
            Clock clock,
            LongUnaryOperator jitter,
            long installedVersion) {
        this.pluginManager = pluginManager;
        this.ioExecutor = ioExecutor;
        this.scheduler = scheduler;
        this.store = store;
        this.source = source;
        this.clock = clock;
        this.jitter = jitter;
        this.installedVersion = installedVersion;
        eventBus.addListener(this);
    }

    @Override
    public void eventOccurred(Event e) {
        if (!(e instanceof TransportStateEvent t)) return;
        if (!t.getTransportId().equals(TorConstants.ID)
                || t.getState() != Plugin.State.ACTIVE) {
            return;
        }
        // Idempotent: repeats after a Tor restart must not stack
        // two pollers.
        if (ticking.compareAndSet(false, true)) {
            // Both the first run and later runs are TICK_MS apart, so the first periodic check
            // comes 6 hours after Tor first becomes active.
            scheduler.scheduleWithFixedDelay(this::maybeUpdate,
                    ioExecutor, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
        // And a check shortly after Tor comes up.
        if (startPending.compareAndSet(false, true)) {
            scheduler.schedule(this::delayedCheck,
                    ioExecutor,
                    START_DELAY_MS
                            + jitter.applyAsLong(START_DELAY_JITTER_MS),
                    TimeUnit.MILLISECONDS);
        }
    }

    private void delayedCheck() {
        // Cleared before the check runs, so an ACTIVE event that arrives during the check can
        // schedule the next start check.
        startPending.set(false);
        maybeUpdate();
    }

    private static LongUnaryOperator randomJitter() {
        SecureRandom rng = new SecureRandom();
        // Returns a value in [0, maxMs); e.g. maxMs 9 minutes gives 0 up to just under 9 minutes.
        // A non-positive bound gives 0.
        return maxMs -> maxMs <= 0
                ? 0 : (long) (rng.nextDouble() * maxMs);
    }

    /** Runs an update if Tor is active and no update is running. */
    void maybeUpdate() {
        // Tor is checked again at run time because the scheduled tasks keep firing after Tor
        // stops.
        if (!torActive()) return;
        if (!running.compareAndSet(false, true)) return;
        try {
            update();
        } finally {
            // Reset in finally so an exception from update() does not block every later run.
            running.set(false);
        }
    }

    private boolean torActive() {
        Plugin p = pluginManager.getPlugin(TorConstants.ID);
        return p != null && p.getState() == Plugin.State.ACTIVE;
    }

    private void update() {
        // A live result is offered with the flag true and returns at once, without touching the
        // stored fetch state.
        BridgeSource.BridgeResult got = null;
        try {
            got = source.fetchLive();
        } catch (IOException | RuntimeException ignored) {
            // Treated like a missing result.
        }
        if (got != null) {
            store.offer(got.lines, got.signature, true);
            return;
        }
        // The live fetch failed. Fall back to the built-in list when
        // the stored state was written by another version, or its
        // next fetch time is due or implausibly far ahead.
        if (!store.builtInBridgesRecent()) {
            // Without the store's go-ahead, nothing changes: the fetch state is neither read nor
            // saved.
            return;
        }
        BridgeListStore.FetchState state = store.fetchState();
        // With no stored state there is nothing to compare against, so nothing is saved.
        if (state == null) return;
        long now = clock.currentMillis();
        boolean outdated = state.fetchedVersion != installedVersion;
        // A next fetch time in the past, or more than MAX_AHEAD_MS (3 days) ahead, counts as due;
        // e.g. one 4 days ahead, say after a clock change, triggers the fallback.
        boolean cadenceOk = now < state.nextFetchMs
                && state.nextFetchMs - now <= MAX_AHEAD_MS;
        if (outdated || !cadenceOk) {
            boolean accepted = false;
            try {
                BridgeSource.BridgeResult bundled =
                        source.fetchBuiltIn();
                // A null bundle, a verdict that settled() rejects, or an exception all lead to the
                // shorter failure delay.
                accepted = bundled != null
                        && settled(store.offer(
                                bundled.lines, bundled.signature,
                                false));
            } catch (IOException | RuntimeException ignored) {
                // Handled below as a failed attempt.
            }
            if (accepted) {
                // The installed version is saved so later runs no longer see the state as
                // outdated.
                store.saveFetchState(
                        now + AFTER_SUCCESS_MS
                                + jitter.applyAsLong(
                                AFTER_SUCCESS_JITTER_MS),
                        installedVersion);
                return;
            }
            // The built-in list was not accepted: retry sooner.
            store.saveFetchState(
                    now + AFTER_FAILURE_MS + jitter.applyAsLong(
                            AFTER_FAILURE_JITTER_MS),
                    installedVersion);
        }
    }

    /** True for a verdict that counts as a successful fetch. */
    private static boolean settled(BridgeListStore.Verdict v) {
        // NOT_NEWER and EXPIRED also count as success, so an existing or stale built-in list still
        // waits the long delay instead of retrying every few hours.
        return v == BridgeListStore.Verdict.ACCEPTED
                || v == BridgeListStore.Verdict.NOT_NEWER
                || v == BridgeListStore.Verdict.EXPIRED;
    }
}
