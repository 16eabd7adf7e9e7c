/*
 * Wraps a local socket that must already be connected when handed in, since no connect is
 * overridden; the wrapper keeps its own closed flag and turns timeout IOExceptions into
 * SocketExceptions.
 */
package org.melrano.core.socks;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A {@link Socket} whose streams, timeout and closing are those of a connected {@link LocalSocket},
 * so callers of the standard socket API can talk over a Unix-domain socket.
 */
class LocalStreamSocket extends Socket {

    /**
     * Owned by this wrapper: closing the wrapper closes it.
     */
    private final LocalSocket localSocket;
    /**
     * Set only by close; reads from other threads see it at once because it is volatile.
     */
    private volatile boolean closed = false;

    LocalStreamSocket(LocalSocket localSocket) {
        this.localSocket = localSocket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return localSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return localSocket.getOutputStream();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        try {
            // The local socket's IOException is rewrapped because Socket's signature allows only
            // SocketException; only the message is kept, not the cause.
            localSocket.setSoTimeout(timeout);
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public int getSoTimeout() throws SocketException {
        try {
            return localSocket.getSoTimeout();
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public void shutdownInput() throws IOException {
        localSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        localSocket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return localSocket.isConnected();
    }

    @Override
    public boolean isClosed() {
        // Reports only whether close was called here, not the local socket's own state.
        return closed;
    }

    @Override
    public synchronized void close() throws IOException {
        // Set before closing, so isClosed is true even if the local close throws.
        closed = true;
        localSocket.close();
    }
}
