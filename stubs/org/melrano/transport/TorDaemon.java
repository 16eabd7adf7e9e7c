/* Stand-in for the Tor daemon (the tor binary) and the Tor network, which cannot be had here. */
package org.melrano.transport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the Tor daemon and the Tor network. Started with a torrc as the tor binary is, it
 * listens on the Unix-domain control and SOCKS sockets the torrc names ({@code ControlPort
 * unix:PATH}, {@code SocksPort unix:PATH}) and speaks a small part of Tor's control protocol:
 * AUTHENTICATE, SETEVENTS, SETCONF DisableNetwork and SIGNAL SHUTDOWN, with the STATUS_CLIENT, STATUS_GENERAL, WARN and CIRC events. Once the network is
 * enabled it reports bootstrap progress up to 100 %, building one circuit on the way. It has no
 * Tor network: its SOCKS side (SOCKS5 with user name and password) connects to loopback addresses
 * only and refuses any other target as Tor's exit policy would. A run or test makes it report a
 * warning or a clock skew through {@link #at(File)}.
 */
public final class TorDaemon {

    /** The bootstrap phases the daemon goes through, as Tor reports them. */
    private static final String[][] PHASES = {
            {"0", "starting", "Starting"},
            {"5", "conn", "Connecting to a relay"},
            {"10", "conn_done", "Connected to a relay"},
            {"15", "handshake_done", "Handshake with a relay done"},
            {"25", "requesting_status", "Asking for networkstatus consensus"},
            {"40", "loading_keys", "Loading authority key certs"},
            {"50", "loading_descriptors", "Loading relay descriptors"},
            {"75", "enough_dirinfo", "Loaded enough directory info to build circuits"},
            {"90", "circuit_create", "Establishing a Tor circuit"},
            {"100", "done", "Done"}};
    /** Pause between two bootstrap phases, about Tor's own pace; tests may shorten it. */
    public static volatile long phaseMs = 1500;

    private static final Map<String, TorDaemon> RUNNING = new ConcurrentHashMap<>();

    private final File controlPath;
    private final File socksPath;
    private final ServerSocketChannel control;
    private final ServerSocketChannel socks;
    /** Control connections that asked for events, with the events they asked for. */
    private final Map<Writer, Set<String>> subscribers = new ConcurrentHashMap<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final Set<String> isolationCredentials = ConcurrentHashMap.newKeySet();
    private final AtomicInteger circuits = new AtomicInteger();
    private volatile boolean networkDisabled;
    private volatile boolean bootstrapping = false;
    private volatile int progress = 0;
    private volatile boolean stopped = false;

    private TorDaemon(File controlPath, File socksPath, boolean networkDisabled)
            throws IOException {
        this.controlPath = controlPath;
        this.socksPath = socksPath;
        this.networkDisabled = networkDisabled;
        control = listen(controlPath);
        socks = listen(socksPath);
    }

    /** Starts the daemon with the given torrc, as {@code tor -f torrc} would. */
    public static TorDaemon start(File torrc) throws IOException {
        File controlPath = null, socksPath = null;
        boolean networkDisabled = false;
        for (String line : Files.readAllLines(torrc.toPath())) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv.length < 2) continue;
            // The whole rest of a ControlPort line is taken as the path, so flags after it end up
            // in the file name; SocksPort flags are dropped below.
            if (kv[0].equals("ControlPort") && kv[1].startsWith("unix:"))
                controlPath = new File(kv[1].substring(5));
            else if (kv[0].equals("SocksPort") && kv[1].startsWith("unix:"))
                socksPath = new File(kv[1].substring(5).split("\\s")[0]);
            else if (kv[0].equals("DisableNetwork")) networkDisabled = kv[1].equals("1");
        }
        if (controlPath == null || socksPath == null)
            throw new IOException("torrc names no Unix control or SOCKS socket");
        TorDaemon d;
        synchronized (RUNNING) {
            d = new TorDaemon(controlPath, socksPath, networkDisabled);
            RUNNING.put(controlPath.getAbsolutePath(), d);
        }
        d.thread(() -> d.acceptLoop(d.control, true));
        d.thread(() -> d.acceptLoop(d.socks, false));
        if (!networkDisabled) d.startBootstrap();
        return d;
    }

    /** The running daemon whose control socket is at the path, or null. */
    public static TorDaemon at(File controlPath) {
        return RUNNING.get(controlPath.getAbsolutePath());
    }

    /**
     * Reports the warning Tor logs when its entry relay does not answer, and a new circuit that
     * the relay leaves unanswered: it is never built.
     */
    public void reportEntryRelayWarning() {
        emit("WARN", "650 WARN Problem bootstrapping. Stuck at " + progress
                + "%: Connection to the entry relay timed out.");
        emit("CIRC", "650 CIRC " + circuits.incrementAndGet() + " LAUNCHED");
    }

    /** Reports that the device's clock is off by the given seconds, as a relay told it. */
    public void reportClockSkew(long skewSeconds) {
        emit("STATUS_GENERAL", "650 STATUS_GENERAL WARN CLOCK_SKEW SKEW=" + skewSeconds
                + " SOURCE=OR:127.0.0.1:9001");
    }

    /** The SOCKS user name and password pairs ("user:password") streams were isolated by. */
    public Set<String> getIsolationCredentials() {
        return isolationCredentials;
    }

    /** Shuts the daemon down: its sockets close, as when the process ends. */
    public void stop() {
        stopped = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        try {
            control.close();
            socks.close();
        } catch (IOException ignored) {
        }
        // A daemon started since on the same paths owns the socket files now, and keeps them.
        synchronized (RUNNING) {
            if (!RUNNING.remove(controlPath.getAbsolutePath(), this)) return;
            controlPath.delete();
            socksPath.delete();
        }
    }

    private ServerSocketChannel listen(File path) throws IOException {
        Files.deleteIfExists(path.toPath());
        ServerSocketChannel s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        s.bind(UnixDomainSocketAddress.of(reachable(path.toPath())));
        return s;
    }

    /**
     * The path itself, or, when it is too long for a Unix-domain socket address (as under
     * Robolectric's data directories), the same file reached through a short link to its
     * directory. The test shadow of Android's LocalSocket reaches the sockets through it too.
     */
    public static Path reachable(Path path) throws IOException {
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

    private void thread(Runnable r) {
        Thread t = new Thread(r, "TorDaemon");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop(ServerSocketChannel server, boolean isControl) {
        while (!stopped) {
            try {
                SocketChannel ch = server.accept();
                open.add(ch);
                thread(() -> {
                    try {
                        if (isControl) serveControl(ch);
                        else serveSocks(ch);
                    } catch (IOException e) {
                        // The connection ended.
                    } finally {
                        try {
                            ch.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveControl(SocketChannel ch) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                inputOf(ch), StandardCharsets.US_ASCII));
        Writer out = new java.io.OutputStreamWriter(outputOf(ch),
                StandardCharsets.US_ASCII);
        boolean authenticated = false;
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                String cmd = words[0].toUpperCase();
                // Any AUTHENTICATE is accepted here, whatever it carries; Tor checks it against
                // the configured cookie or password and answers 515 when it does not match.
                if (cmd.equals("AUTHENTICATE")) {
                    authenticated = true;
                    send(out, "250 OK");
                } else if (!authenticated) {
                    send(out, "514 Authentication required.");
                    return;
                } else if (cmd.equals("SETEVENTS")) {
                    // Event names are taken as given; Tor refuses an unknown one with 552 and
                    // keeps the previous set.
                    Set<String> events = ConcurrentHashMap.newKeySet();
                    for (int i = 1; i < words.length; i++) events.add(words[i].toUpperCase());
                    subscribers.put(out, events);
                    send(out, "250 OK");
                } else if (cmd.equals("SETCONF") && words.length > 1
                        && words[1].startsWith("DisableNetwork=")) {
                    networkDisabled = words[1].endsWith("=1");
                    send(out, "250 OK");
                    if (!networkDisabled) startBootstrap();
                } else if (cmd.equals("SIGNAL") && words.length > 1
                        && words[1].equalsIgnoreCase("SHUTDOWN")) {
                    send(out, "250 OK");
                    stop();
                    return;
                } else {
                    send(out, "510 Unrecognized command \"" + words[0] + "\"");
                }
            }
        } finally {
            subscribers.remove(out);
        }
    }

    private static void send(Writer out, String reply) throws IOException {
        synchronized (out) {
            out.write(reply + "\r\n");
            out.flush();
        }
    }

    /** Sends the event line to every control connection that asked for events of its kind. */
    private void emit(String kind, String line) {
        for (Map.Entry<Writer, Set<String>> e : subscribers.entrySet()) {
            if (!e.getValue().contains(kind)) continue;
            try {
                send(e.getKey(), line);
            } catch (IOException ignored) {
                subscribers.remove(e.getKey());
            }
        }
    }

    private synchronized void startBootstrap() {
        if (bootstrapping || progress == 100) return;
        bootstrapping = true;
        thread(() -> {
            for (String[] p : PHASES) {
                if (stopped || networkDisabled) break;
                int percentage = Integer.parseInt(p[0]);
                if (percentage < progress) continue;
                progress = percentage;
                if (percentage == 90) emit("CIRC", "650 CIRC " + circuits.incrementAndGet()
                        + " LAUNCHED");
                if (percentage == 100) emit("CIRC", "650 CIRC " + circuits.get() + " BUILT");
                emit("STATUS_CLIENT", "650 STATUS_CLIENT NOTICE BOOTSTRAP PROGRESS=" + p[0]
                        + " TAG=" + p[1] + " SUMMARY=\"" + p[2] + "\"");
                try {
                    Thread.sleep(phaseMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
            bootstrapping = false;
        });
    }

    /** SOCKS5 with user name and password (RFC 1928, 1929); CONNECT to loopback targets only. */
    private void serveSocks(SocketChannel ch) throws IOException {
        DataInputStream in = new DataInputStream(inputOf(ch));
        OutputStream out = outputOf(ch);
        if (in.readUnsignedByte() != 5) return;
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        boolean userPass = false;
        for (byte m : methods) userPass |= m == 2;
        // When the client offers neither method 0 nor method 2, this stub still picks 0, where a
        // SOCKS5 server such as Tor answers 0xFF (no acceptable method).
        out.write(new byte[] {5, (byte) (userPass ? 2 : 0)});
        if (userPass) {
            in.readUnsignedByte();
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            byte[] pass = new byte[in.readUnsignedByte()];
            in.readFully(pass);
            isolationCredentials.add(new String(user, StandardCharsets.UTF_8) + ":"
                    + new String(pass, StandardCharsets.UTF_8));
            out.write(new byte[] {1, 0});
        }
        if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.UTF_8);
        } else {
            // Any address type other than 3 (name) and 4 (IPv6) is read as an IPv4 address here;
            // Tor refuses unknown types.
            byte[] a = new byte[type == 4 ? 16 : 4];
            in.readFully(a);
            host = InetAddress.getByAddress(a).getHostAddress();
        }
        int port = in.readUnsignedShort();
        InetAddress target = loopback(host);
        if (target == null) {
            // Reply 2: connection not allowed by ruleset. There is no network beyond this machine.
            out.write(new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Socket s;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(target, port), 10_000);
        } catch (IOException e) {
            out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        open.add(s);
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        thread(() -> pipe(inputOf(ch), s));
        try (s) {
            s.getInputStream().transferTo(out);
        }
    }

    private static void pipe(InputStream in, Socket s) {
        try {
            in.transferTo(s.getOutputStream());
            s.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** Reads the channel; unlike Channels' streams, reading does not keep writes waiting. */
    public static InputStream inputOf(SocketChannel ch) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    /** Writes to the channel. */
    public static OutputStream outputOf(SocketChannel ch) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) ch.write(buf);
            }
        };
    }

    /** The loopback address the host names, or null if it names any other. */
    private static InetAddress loopback(String host) {
        if (!host.equalsIgnoreCase("localhost") && !host.matches("[0-9.]+|.*:.*")) return null;
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() ? a : null;
        } catch (IOException e) {
            return null;
        }
    }
}
