package org.melrano.transport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.TorClockSkewStatus;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TorDirectory;
import org.melrano.core.api.plugin.TorEntryRelayStatus;
import org.melrano.core.api.plugin.TorSocksPath;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.plugin.event.TorBootstrapEvent;
import org.melrano.core.api.plugin.event.TorClockSkewEvent;
import org.melrano.core.api.plugin.event.TorEntryRelayEvent;
import org.melrano.core.api.plugin.event.TransportStateEvent;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

import static java.util.logging.Level.INFO;
import static java.util.logging.Logger.getLogger;

/**
 * The Tor transport: starts the Tor daemon with a torrc in {@link TorDirectory}, follows its
 * control connection, and turns what the daemon reports into the plugin's state, the clock skew
 * and the entry relay's health, broadcasting each change.
 */
@Singleton
public class TorPlugin implements Plugin, TorEntryRelayStatus, TorClockSkewStatus {

    private static final Logger LOG = getLogger(TorPlugin.class.getName());

    /** Name of the control socket in the Tor directory. */
    static final String CONTROL_SOCKET = "control";
    /** How long the daemon may take to answer on its control socket. */
    static final int CONTROL_TIMEOUT_MS = 30_000;
    /** How long a started daemon may take to open its control socket. */
    private static final long CONTROL_WAIT_MS = 10_000;

    private static final Pattern BOOTSTRAP =
            Pattern.compile("^650 STATUS_CLIENT \\S+ BOOTSTRAP PROGRESS=(\\d+)");
    private static final Pattern CLOCK_SKEW =
            Pattern.compile("^650 STATUS_GENERAL \\S+ CLOCK_SKEW SKEW=([+-]?\\d+)");
    private static final Pattern CIRC = Pattern.compile("^650 CIRC \\S+ (\\S+)");

    private final File torDirectory;
    private final File socksPath;
    private final TorControlSocketFactory controlSockets;
    private final EventBus eventBus;
    private final Executor ioExecutor;
    private final TaskScheduler scheduler;
    private final Clock clock;
    private final TorProcessWatch processWatch;
    private final ClockSkewTracker clockSkew = new ClockSkewTracker();
    private final EntryRelayHealth entryRelay;

    private volatile State state = State.STARTING_STOPPING;
    /** Set by stop(), so the control connection closing then is not taken for a lost one. */
    private volatile boolean stopping = false;
    private Socket control;
    private Writer controlOut;

    @Inject
    public TorPlugin(@TorDirectory File torDirectory, @TorSocksPath File socksPath,
            TorControlSocketFactory controlSockets, EventBus eventBus,
            @IoExecutor Executor ioExecutor, TaskScheduler scheduler, Clock clock,
            TorProcessWatch processWatch) {
        this.torDirectory = torDirectory;
        this.socksPath = socksPath;
        this.controlSockets = controlSockets;
        this.eventBus = eventBus;
        this.ioExecutor = ioExecutor;
        this.scheduler = scheduler;
        this.clock = clock;
        this.processWatch = processWatch;
        entryRelay = new EntryRelayHealth(
                failing -> eventBus.broadcast(new TorEntryRelayEvent(failing)));
    }

    @Override
    public TransportId getId() {
        return TorConstants.ID;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isEntryRelayFailing() {
        return entryRelay.isFailing();
    }

    @Override
    public long getCurrentClockSkewSeconds() {
        return clockSkew.current();
    }

    @Override
    public synchronized void start() {
        if (control != null) return;
        stopping = false;
        setState(State.STARTING_STOPPING);
        clockSkew.clear();
        entryRelay.clear();
        try {
            File torrc = writeTorrc();
            TorDaemon.start(torrc);
            Socket s = openControl();
            control = s;
            controlOut = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            command(in, "AUTHENTICATE");
            command(in, "SETEVENTS STATUS_CLIENT STATUS_GENERAL WARN CIRC");
            // Events may now arrive at any time; they are read by their own thread from here on.
            s.setSoTimeout(0);
            setState(State.ENABLING);
            ioExecutor.execute(() -> readEvents(s, in));
            send("SETCONF DisableNetwork=0");
        } catch (IOException e) {
            LOG.log(INFO, "Tor could not be started", e);
            closeControl();
            setState(State.DISABLED);
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (control == null) return;
            stopping = true;
            setState(State.STARTING_STOPPING);
            try {
                send("SIGNAL SHUTDOWN");
            } catch (IOException e) {
                // The daemon is gone already.
            }
            closeControl();
        }
        clockSkew.clear();
        entryRelay.clear();
    }

    /** The daemon's settings: its sockets, and no network until the plugin enables it. */
    private File writeTorrc() throws IOException {
        if (!torDirectory.isDirectory() && !torDirectory.mkdirs())
            throw new IOException("Cannot create " + torDirectory);
        File torrc = new File(torDirectory, "torrc");
        String config = "DataDirectory " + torDirectory.getAbsolutePath() + "\n"
                + "ControlPort unix:" + new File(torDirectory, CONTROL_SOCKET).getAbsolutePath()
                + "\n"
                + "SocksPort unix:" + socksPath.getAbsolutePath() + " IsolateSOCKSAuth\n"
                + "DisableNetwork 1\n";
        Files.write(torrc.toPath(), config.getBytes(StandardCharsets.UTF_8));
        return torrc;
    }

    /** Connects to the control socket, waiting while the daemon opens it. */
    private Socket openControl() throws IOException {
        long deadline = System.currentTimeMillis() + CONTROL_WAIT_MS;
        while (true) {
            try {
                return controlSockets.open();
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    private void send(String command) throws IOException {
        Writer out = controlOut;
        if (out == null) throw new IOException("Not connected");
        synchronized (out) {
            out.write(command + "\r\n");
            out.flush();
        }
    }

    /** Sends a command and waits for its reply; events arriving meanwhile are handled. */
    private void command(BufferedReader in, String command) throws IOException {
        send(command);
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("650")) onEvent(line);
            else if (line.startsWith("250 ")) return;
            else if (!line.startsWith("250-")) throw new IOException(command + ": " + line);
        }
        throw new IOException("Control connection closed");
    }

    private void readEvents(Socket s, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("650")) onEvent(line);
            }
        } catch (IOException e) {
            // Handled below like the end of the stream.
        }
        synchronized (this) {
            // A connection closed by stop(), or replaced by a later start, was not lost.
            if (stopping || control != s) return;
            closeControl();
            setState(State.DISABLED);
        }
        processWatch.controlConnectionLost();
    }

    private void onEvent(String line) {
        Matcher m = BOOTSTRAP.matcher(line);
        if (m.find()) {
            int percentage = Integer.parseInt(m.group(1));
            entryRelay.onBootstrap(percentage);
            eventBus.broadcast(new TorBootstrapEvent(percentage));
            if (percentage == 100) setState(State.ACTIVE);
            return;
        }
        m = CLOCK_SKEW.matcher(line);
        if (m.find()) {
            long skew = Long.parseLong(m.group(1));
            clockSkew.onSkew(skew);
            eventBus.broadcast(new TorClockSkewEvent(skew));
            return;
        }
        long now = clock.currentTimeMillis();
        if (line.startsWith("650 WARN")) {
            entryRelay.onWarning(now);
            return;
        }
        m = CIRC.matcher(line);
        if (!m.find()) return;
        if (m.group(1).equals("LAUNCHED")) {
            // The first unanswered circuit starts the wait; look again once it may have expired.
            if (entryRelay.onRequest(now)) {
                scheduler.schedule(() -> entryRelay.onRecheck(clock.currentTimeMillis()),
                        ioExecutor, EntryRelayHealth.UNANSWERED_MS, TimeUnit.MILLISECONDS);
            }
        } else if (m.group(1).equals("BUILT")) {
            entryRelay.onAnswer(now);
        }
    }

    private synchronized void closeControl() {
        if (control != null) {
            try {
                control.close();
            } catch (IOException ignored) {
            }
        }
        control = null;
        controlOut = null;
    }

    private void setState(State s) {
        synchronized (this) {
            if (state == s) return;
            state = s;
        }
        eventBus.broadcast(new TransportStateEvent(TorConstants.ID, s));
    }
}
