package org.melrano.core.api.network;

/** The device's connection to a network, as the system reports it. */
public class NetworkStatus {

    private final boolean connected;

    /**
     * Immutable. A change comes as a new status in a new NetworkStatusEvent.
     */
    public NetworkStatus(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
