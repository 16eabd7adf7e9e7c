package org.melrano.core.socks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.net.Socket;

/**
 * Utility helpers for opening {@link android.net.LocalSocket} connections
 * over the filesystem namespace.
 *
 * <p>The helper exposes a JVM {@link java.net.Socket} so callers can use
 * standard socket APIs while the implementation is backed by Android's
 * LocalSocket API.</p>
 */
public final class LocalSockets {

	/**
	 * Static helpers only; this class is never instantiated.
	 */
	private LocalSockets() {}

	/**
	 * Connect to the given filesystem-namespace path using a {@link LocalSocket}
	 * and return a JVM {@link java.net.Socket} that wraps it.
	 *
	 * <p>After connecting, the socket's read timeout is set to the provided
	 * {@code timeoutMillis}. On failure the local socket is closed and the
	 * {@link IOException} is rethrown.</p>
	 *
	 * <p>This method performs blocking I/O.</p>
	 *
	 * @param path file system namespace path
	 * @param timeoutMillis timeout in milliseconds to apply to socket reads
	 * @return a {@link java.net.Socket} connected to the specified path
	 * @throws IOException if the connection could not be established
	 */
	public static Socket connect(String path, int timeoutMillis) throws IOException {
		// A stream socket is created before connecting so it can be closed if the connect or
		// timeout setup fails.
		LocalSocket localSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
		try {
			localSocket.connect(new LocalSocketAddress(
					path, LocalSocketAddress.Namespace.FILESYSTEM));
			// The timeout applies to reads after the connection is made, not to the connect call
			// itself.
			localSocket.setSoTimeout(timeoutMillis);
		} catch (IOException e) {
			try {
				// A failure while closing is ignored so that the original connect error is the one
				// that propagates.
				localSocket.close();
			} catch (IOException ignored) {
				// close quietly
			}
			throw e;
		}
		// Reached only after a successful connect. From here on, the returned Socket owns the
		// LocalSocket.
		return wrap(localSocket);
	}

	/**
	 * Wraps a connected {@link LocalSocket} as a JVM {@link java.net.Socket}.
	 */
	static Socket wrap(LocalSocket localSocket) {
		return new LocalStreamSocket(localSocket);
	}
}
