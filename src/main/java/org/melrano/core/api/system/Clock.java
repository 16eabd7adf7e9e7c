package org.melrano.core.api.system;

/** The time source, replaceable in tests. */
public interface Clock {

    /** Milliseconds since the epoch, as System.currentTimeMillis(). */
    long currentTimeMillis();
}
