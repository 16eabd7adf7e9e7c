package org.melrano.sync;

/** Cadence for the ZPP polling loop. */
public interface ZppPacing {
    /** Poll interval while active. */
    long activeIntervalMs();

    /** How long it has to be quiet before polling goes idle. */
    long idleAfterMs();

    /** Poll interval once idle. */
    long idleIntervalMs();
}
