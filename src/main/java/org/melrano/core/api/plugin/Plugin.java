package org.melrano.core.api.plugin;

/** A transport, started and stopped by the {@link PluginManager}. */
public interface Plugin {

    /** A start goes STARTING_STOPPING, ENABLING, ACTIVE. */
    enum State {
        /** Not started yet, being started or stopped, or stopped. */
        STARTING_STOPPING,
        /** Running and connecting to its network (for Tor: bootstrapping). */
        ENABLING,
        /** Connected to its network. */
        ACTIVE,
        /** Failed to start, or its daemon went away. */
        DISABLED
    }

    /**
     * Also keys the transport's stored settings and properties, so it must stay stable.
     */
    TransportId getId();

    State getState();

    /** Starts the transport; returns once it runs, not once it is active. */
    void start();

    /**
     * Returns the state to STARTING_STOPPING.
     */
    void stop();
}
