package org.melrano.core.api.network;

/** The device's network; changes are broadcast as NetworkStatusEvents. */
public interface NetworkManager {

    /**
     * The current status. Listen for NetworkStatusEvent to learn of changes.
     */
    NetworkStatus getNetworkStatus();
}
