/*
 * Answers every pacing query with a fixed constant, so the cadence never changes at runtime.
 */
package org.melrano.sync;

/**
 * Fixed-interval pacing.
 */
public class ZppPacingPolicy implements ZppPacing {
    static final long ACTIVE_INTERVAL_MS = 750;
    /**
     * 120000 ms is two minutes of quiet before polling slows from 750 ms to 4000 ms intervals.
     */
    static final long IDLE_AFTER_MS = 120000;
    static final long IDLE_INTERVAL_MS = 4000;

    public ZppPacingPolicy() {
    }

    @Override
    public long activeIntervalMs() {
        return ACTIVE_INTERVAL_MS;
    }

    @Override
    public long idleAfterMs() {
        return IDLE_AFTER_MS;
    }

    @Override
    public long idleIntervalMs() {
        return IDLE_INTERVAL_MS;
    }

}
