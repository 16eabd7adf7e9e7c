package org.melrano.core.api.plugin;

/**
 * Holds Tor's transport id, so settings and the plugin agree on it.
 */
public interface TorConstants {

    /**
     * Stable transport identifier; it is also the settings namespace of Tor's choices, so changing
     * it loses them.
     */
    TransportId ID = new TransportId("org.melrano.core.tor");
}
