package org.melrano.core.api.plugin;

/** Holds the transports and the user's choices that keep all of them from connecting. */
public interface PluginManager {

    /** The plugin of the transport, or null if there is none. */
    Plugin getPlugin(TransportId t);

    /** The user has turned off every connection. */
    boolean isOfflineMode();

    /** The user has paused connections to contacts for a while. */
    boolean isConnectionsPaused();
}
