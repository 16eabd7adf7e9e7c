package org.melrano.transport;

import java.util.List;

/**
 * Asks the user for helper transports (bridges) when Tor cannot connect from a country that blocks
 * it, and gives Tor the bridges once the user has accepted them.
 */
public interface TorBridgeConfigurator {

    /** The country the prompt is waiting to be shown for, or null if none is. */
    String pendingHelperPrompt();

    /** The prompt has been answered. */
    void clearHelperPrompt();

    /** The bridge lines Tor is to use: none unless the user has accepted helper transports. */
    List<String> bridgeLines();
}
