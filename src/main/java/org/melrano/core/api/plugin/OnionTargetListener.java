/*
 * Closeable listener that pairs a Tor target string with accepting incoming sockets.
 */
package org.melrano.core.api.plugin;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public interface OnionTargetListener extends Closeable {

    String getTorTarget();

    Socket accept() throws IOException;

    boolean isClosed();
}
