package org.melrano.core.socks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robolectric's LocalSocket cannot connect; this shadow (set for all tests in
 * robolectric.properties) connects it to a filesystem-namespace socket through Java's Unix-domain
 * sockets. Reads do not time out. Paths too long for a socket address are reached through a
 * short link to their directory, as the Tor stand-in binds them.
 */
@Implements(LocalSocket.class)
public class UnixLocalSocketShadow {

    private SocketChannel channel;
    private int timeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(
                reachable(Paths.get(endpoint.getName()))));
    }

    /**
     * The path itself, or, when it is too long for a Unix-domain socket address (as under
     * Robolectric's data directories), the same file reached through a short link to its
     * directory.
     */
    private static Path reachable(Path path) throws IOException {
        if (path.toString().length() < 100) return path;
        Path dir = path.toAbsolutePath().getParent();
        Path link = Paths.get(System.getProperty("java.io.tmpdir"),
                "uds-" + Integer.toHexString(dir.toString().hashCode()));
        try {
            Files.createSymbolicLink(link, dir);
        } catch (FileAlreadyExistsException e) {
            // Made before, by this or the other side.
        }
        return link.resolve(path.getFileName());
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) channel.write(buf);
            }
        };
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
        if (channel != null) channel.close();
    }
}
