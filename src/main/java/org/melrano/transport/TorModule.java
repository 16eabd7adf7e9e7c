/*
 * Supplies the Tor plugin and what it runs on. These are a private app directory for the daemon,
 * the socket paths inside it, a factory for control connections, and socket factories that route
 * through the daemon's SOCKS port.
 */
package org.melrano.transport;

import android.app.Application;
import android.content.Context;

import java.io.File;

import javax.inject.Singleton;
import javax.net.SocketFactory;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.TorDirectory;
import org.melrano.core.api.plugin.TorSocksPath;
import org.melrano.core.socks.LocalSockets;
import org.melrano.core.socks.LocalTorSocksConnector;
import org.melrano.core.socks.TorSocketFactory;
import org.melrano.core.socks.TorSocksConnector;

/** The Tor plugin, its daemon's files and sockets, and the socket factory that goes through it. */
@Module
public class TorModule {

    @Provides @Singleton @TorDirectory
    File provideTorDirectory(Application app) {
        return app.getDir("tor", Context.MODE_PRIVATE);
    }

    @Provides @TorSocksPath
    File provideTorSocksPath(@TorDirectory File torDirectory) {
        // TorPlugin builds the SocksPort line of its torrc from this same file, so both name one
        // socket.
        return new File(torDirectory, "socks");
    }

    @Provides
    TorControlSocketFactory provideTorControlSocketFactory(@TorDirectory File torDirectory) {
        // Matches the ControlPort path TorPlugin writes. The path is fixed when the factory is
        // made, and each open call connects anew with the plugin's control timeout.
        String path = new File(torDirectory, TorPlugin.CONTROL_SOCKET).getAbsolutePath();
        return () -> LocalSockets.connect(path, TorPlugin.CONTROL_TIMEOUT_MS);
    }

    @Provides
    TorSocksConnector provideTorSocksConnector(LocalTorSocksConnector connector) {
        return connector;
    }

    /** For the callers that take {@code SocketFactory torSockets}. */
    @Provides
    SocketFactory provideTorSockets(TorSocketFactory factory) {
        return factory;
    }

    @Provides @IntoSet
    Plugin provideTorPlugin(TorPlugin plugin) {
        return plugin;
    }
}
