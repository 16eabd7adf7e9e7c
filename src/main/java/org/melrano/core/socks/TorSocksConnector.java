package org.melrano.core.socks;

import java.io.IOException;
import java.net.Socket;

/**
 * Interface for connecting sockets to a local Tor SOCKS proxy.
 */
public interface TorSocksConnector {

	/**
	 * Open a socket to the local SOCKS proxy.
	 *
	 * @param timeoutMillis timeout in milliseconds
	 * @return an open socket
	 * @throws IOException if the connection cannot be established
	 */
	Socket openProxySocket(int timeoutMillis) throws IOException;
}
