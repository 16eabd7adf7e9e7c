package org.melrano.core.socks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.net.SocketFactory;

/**
 * Sockets to a host and port through the Tor daemon's SOCKS port (SOCKS5, RFC 1928), each
 * authenticated (RFC 1929) with the run's isolation secret as user name and the target host as
 * password, so Tor keeps streams to different hosts and of different runs on separate circuits.
 */
public class TorSocketFactory extends SocketFactory {

    /** How long the proxy may take to answer each step of the handshake. */
    static final int HANDSHAKE_TIMEOUT_MS = 120_000;

    private final TorSocksConnector connector;
    private final SocksIsolationSecret secret;

    @Inject
    public TorSocketFactory(TorSocksConnector connector, SocksIsolationSecret secret) {
        this.connector = connector;
        this.secret = secret;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // This timeout covers both connecting and each handshake read.
        Socket s = connector.openProxySocket(HANDSHAKE_TIMEOUT_MS);
        try {
            handshake(s.getInputStream(), s.getOutputStream(), host, port);
            // From here on the caller's own timeout applies.
            s.setSoTimeout(0);
            return s;
        } catch (IOException e) {
            // Closed on any failure, so the caller never gets a socket whose handshake is only
            // half done.
            s.close();
            throw e;
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        // The local end is the proxy's; it cannot be chosen.
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // The address is sent as its literal text under the domain-name type.
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return createSocket(address.getHostAddress(), port);
    }

    private void handshake(InputStream rawIn, OutputStream out, String host, int port)
            throws IOException {
        DataInputStream in = new DataInputStream(rawIn);
        // Version 5, one method offered: user name and password.
        out.write(new byte[] {5, 1, 2});
        out.flush();
        if (in.readByte() != 5 || in.readByte() != 2)
            throw new IOException("Proxy refused user name and password authentication");
        byte[] user = secret.value().getBytes(StandardCharsets.US_ASCII);
        byte[] target = host.getBytes(StandardCharsets.UTF_8);
        // The length goes in a single byte, both in the password and in the CONNECT request.
        if (target.length > 255) throw new IOException("Host name too long");
        // Version 1 of the user name and password exchange, then the name and the password, each
        // preceded by its length.
        out.write(1);
        out.write(user.length);
        out.write(user);
        out.write(target.length);
        out.write(target);
        out.flush();
        // A status of 0 means the credentials were accepted.
        if (in.readByte() != 1 || in.readByte() != 0)
            throw new IOException("Proxy refused the isolation credentials");
        // CONNECT to a domain name; the proxy resolves it.
        out.write(new byte[] {5, 1, 0, 3, (byte) target.length});
        out.write(target);
        // The port goes high byte first. write keeps only the low eight bits, so 443 is sent as 1,
        // 187.
        out.write(port >> 8);
        out.write(port);
        out.flush();
        if (in.readByte() != 5) throw new IOException("Not a SOCKS5 reply");
        int reply = in.readUnsignedByte();
        if (reply != 0) throw new IOException("Proxy could not connect, SOCKS reply " + reply);
        // Reserved byte.
        in.readByte();
        int type = in.readUnsignedByte();
        // Type 1 is an IPv4 address of 4 bytes and type 4 an IPv6 address of 16. Anything else is
        // read as a domain name whose length comes first.
        int addressLength = type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte();
        // The bound address and port tell nothing the caller needs.
        in.readFully(new byte[addressLength + 2]);
    }
}
