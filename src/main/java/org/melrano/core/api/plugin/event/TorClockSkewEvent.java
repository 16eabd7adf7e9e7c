package org.melrano.core.api.plugin.event;

import org.melrano.core.api.event.Event;

/** Broadcast when the Tor daemon reports how far the device's clock is off; 0 when it is right. */
public class TorClockSkewEvent extends Event {

    /**
     * In seconds, unlike Clock's milliseconds: multiply by 1000 before comparing.
     */
    private final long skewSeconds;

    public TorClockSkewEvent(long skewSeconds) {
        this.skewSeconds = skewSeconds;
    }

    public long getSkewSeconds() {
        return skewSeconds;
    }
}
