package org.melrano.core.socks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.melrano.transport.TorDaemon;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Paths;

/**
 * Robolectric's LocalSocket cannot connect; this shadow (set for all tests in
 * robolectric.properties) connects it to a filesystem-namespace socket through Java's Unix-domain
 * sockets, with the Tor stand-in's streams. Reads do not time out. Paths too long for a socket
 * address are reached as the Tor stand-in binds them.
 */
@Implements(LocalSocket.class)
public class UnixLocalSocketShadow {

    private SocketChannel channel;
    /**
     * Kept only so that getSoTimeout returns what was set.
     */
    private int timeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(
                TorDaemon.reachable(Paths.get(endpoint.getName()))));
    }

    @Implementation
    protected InputStream getInputStream() {
        return TorDaemon.inputOf(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return TorDaemon.outputOf(channel);
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeout = n;
    }

    @Implementation
    protected int getSoTimeout() {
        return timeout;
    }

    @Implementation
    protected boolean isConnected() {
        // This is false before connect().
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        // Closing before connect() does nothing.
        if (channel != null) channel.close();
    }
}
