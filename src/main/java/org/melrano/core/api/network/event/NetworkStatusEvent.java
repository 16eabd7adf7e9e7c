/*
 * Carries the new NetworkStatus to listeners; the getter returns the status object exactly as it
 * was passed in.
 */
package org.melrano.core.api.network.event;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.network.NetworkStatus;

/** Broadcast when the device's network status changes. */
public class NetworkStatusEvent extends Event {

    private final NetworkStatus status;

    public NetworkStatusEvent(NetworkStatus status) {
        this.status = status;
    }

    public NetworkStatus getStatus() {
        return status;
    }
}
