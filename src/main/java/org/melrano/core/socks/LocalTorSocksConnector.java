/*
 * Opens a connection to Tor's SOCKS endpoint over a Unix-domain socket at an injected file path.
 */
package org.melrano.core.socks;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.inject.Inject;

import org.melrano.core.api.plugin.TorSocksPath;

/** Reaches the Tor daemon's SOCKS port, a Unix-domain socket at {@link TorSocksPath}. */
public class LocalTorSocksConnector implements TorSocksConnector {

    private final File socksPath;

    @Inject
    public LocalTorSocksConnector(@TorSocksPath File socksPath) {
        this.socksPath = socksPath;
    }

    @Override
    public Socket openProxySocket(int timeoutMillis) throws IOException {
        // The file's absolute path and the caller's timeout are passed to LocalSockets.connect
        // unchanged.
        return LocalSockets.connect(socksPath.getAbsolutePath(), timeoutMillis);
    }
}
