package org.melrano.transport;

import java.io.IOException;
import java.net.Socket;

/** Opens connections to the Tor daemon's control socket. */
public interface TorControlSocketFactory {

    /** A new connection; the caller owns and closes it. */
    Socket open() throws IOException;
}
