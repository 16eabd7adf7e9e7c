package org.melrano.core.api.plugin.event;

import org.melrano.core.api.event.Event;

/** Broadcast when the Tor daemon reports bootstrap progress. */
public class TorBootstrapEvent extends Event {

    private final int percentage;

    /**
     * Stored as given. The 0 to 100 range is not checked here.
     */
    public TorBootstrapEvent(int percentage) {
        this.percentage = percentage;
    }

    /** 0 to 100; 100 means bootstrapped. */
    public int getPercentage() {
        return percentage;
    }
}
