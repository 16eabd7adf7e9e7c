package org.melrano.core.api.plugin;

/** A transport, started and stopped by the {@link PluginManager}. */
public interface Plugin {

    /** A start goes STARTING_STOPPING, ENABLING, ACTIVE; DISABLED while not running. */
    enum State {
        /** Being started or stopped. */
        STARTING_STOPPING,
        /** Running and connecting to its network (for Tor: bootstrapping). */
        ENABLING,
        /** Connected to its network. */
        ACTIVE,
        /** Not running: not started yet, stopped, or failed to start. */
        DISABLED
    }

    TransportId getId();

    State getState();

    /** Starts the transport; returns once it runs, not once it is active. */
    void start();

    void stop();
}
