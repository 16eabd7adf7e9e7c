/*
 * Takes the Tor directory and SOCKS path, told apart by their qualifier annotations, plus the
 * control socket factory, and keeps each in a final field set once at construction.
 */
package org.melrano.transport;

import java.io.File;

import javax.inject.Inject;

import org.melrano.core.api.plugin.TorDirectory;
import org.melrano.core.api.plugin.TorSocksPath;

/** Configures Tor's privacy settings, given its directory, SOCKS path and control sockets. */
public class TorPrivacyConfiguratorImpl {

    private final File torDirectory;
    private final File socksPath;
    private final TorControlSocketFactory controlSockets;

    @Inject
    TorPrivacyConfiguratorImpl(@TorDirectory File torDirectory, @TorSocksPath File socksPath,
            TorControlSocketFactory controlSockets) {
        this.torDirectory = torDirectory;
        this.socksPath = socksPath;
        this.controlSockets = controlSockets;
    }
}
