/*
 * Pairs a transport's id with a Plugin.State, so one listener can follow every transport and tell
 * them apart by id.
 */
package org.melrano.core.api.plugin.event;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.TransportId;

/** Broadcast when a transport's plugin changes state. */
public class TransportStateEvent extends Event {

    private final TransportId transportId;
    private final Plugin.State state;

    public TransportStateEvent(TransportId transportId, Plugin.State state) {
        this.transportId = transportId;
        this.state = state;
    }

    public TransportId getTransportId() {
        return transportId;
    }

    public Plugin.State getState() {
        return state;
    }
}
