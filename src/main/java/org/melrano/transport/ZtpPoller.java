package org.melrano.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.net.SocketFactory;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.OnionClientAuthManager;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

/**
 * Dials, while Tor is active, each contact this device is the designated dialer for and that is
 * not connected, at the onion address {@link OnionClientAuthManager#getDialOnion} gives, through
 * the Tor socket factory. A dial that connects holds the connection in the
 * {@link ConnectionRegistry} until the contact closes it; a failed dial is retried after a delay
 * that doubles with each failure.
 */
public class ZtpPoller implements LifecycleManager.Service {

    private static final Logger LOG = Logger.getLogger(ZtpPoller.class.getName());

    /** The port contacts listen on at their onion address. */
    static final int PORT = 80;
    static final long POLL_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);
    static final long MIN_RETRY_MS = TimeUnit.MINUTES.toMillis(1);
    static final long MAX_RETRY_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * A v3 onion address without its ".onion" suffix: exactly 56 characters of lower-case a-z and
     * 2-7. Dialing adds the suffix.
     */
    private static final Pattern ONION_V3 = Pattern.compile("[a-z2-7]{56}");

    /** One contact's dialing: whether a dial is under way, when the next is due and how many
     *  dials have failed in a row (the last result). */
    private static class DialState {
        /**
         * Volatile because poll and dial run on different threads. Only the dial task writes
         * failures, and only while dialing is true.
         */
        volatile boolean dialing;
        volatile long nextDialAtMs;
        volatile int failures;
    }

    private final DatabaseComponent db;
    private final ContactManager contactManager;
    private final ConnectionRegistry connectionRegistry;
    private final PluginManager pluginManager;
    private final OnionClientAuthManager onionClientAuth;
    private final SocketFactory torSockets;
    private final Clock clock;
    private final TaskScheduler scheduler;
    private final Executor ioExecutor;
    private final Map<Integer, DialState> states = new ConcurrentHashMap<>();

    @Inject
    ZtpPoller(DatabaseComponent db, ContactManager contactManager,
            ConnectionRegistry connectionRegistry, PluginManager pluginManager,
            OnionClientAuthManager onionClientAuth, SocketFactory torSockets, Clock clock,
            TaskScheduler scheduler, @IoExecutor Executor ioExecutor) {
        this.db = db;
        this.contactManager = contactManager;
        this.connectionRegistry = connectionRegistry;
        this.pluginManager = pluginManager;
        this.onionClientAuth = onionClientAuth;
        this.torSockets = torSockets;
        this.clock = clock;
        this.scheduler = scheduler;
        this.ioExecutor = ioExecutor;
    }

    /** Of two contacts exactly one dials: the one whose author key sorts first. */
    public static boolean isDesignatedDialer(Contact c) {
        // The bytes are compared as unsigned. The other device compares the same two keys the
        // other way round, so exactly one side gets a negative result. Equal keys make neither
        // side dial.
        return Arrays.compareUnsigned(c.getLocalAuthorKey().getEncoded(),
                c.getAuthor().getPublicKey().getEncoded()) < 0;
    }

    /** The contact's dialing, or null before the poller has considered it. */
    public ZtpDialDiagnostics diagnostics(int contactId) {
        DialState s = states.get(contactId);
        return s == null ? null : new ZtpDialDiagnostics(s.dialing, s.nextDialAtMs);
    }

    @Override
    public void startService() {
        // An initial delay of 0 runs the first poll as soon as the service starts; later polls
        // follow every POLL_INTERVAL_MS.
        scheduler.scheduleWithFixedDelay(this::poll, ioExecutor, 0, POLL_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /** Starts a dial to each contact that is due. */
    void poll() {
        Plugin tor = pluginManager.getPlugin(TorConstants.ID);
        // With Tor missing or not active, nothing is dialed; due contacts are picked up by a later
        // poll.
        if (tor == null || tor.getState() != Plugin.State.ACTIVE) return;
        Collection<Contact> contacts = db.transactionWithResult(true, contactManager::getContacts);
        long now = clock.currentTimeMillis();
        for (Contact c : contacts) {
            ContactId id = c.getId();
            if (!isDesignatedDialer(c) || connectionRegistry.isConnected(id)) continue;
            DialState s = states.computeIfAbsent(id.getInt(), k -> new DialState());
            // A dial under way or a delay not yet over skips the contact. dialing is set below
            // before the task is queued, so a later poll cannot start a second dial.
            if (s.dialing || s.nextDialAtMs > now) continue;
            String onion = onionClientAuth.getDialOnion(id);
            // No address, or one not shaped like v3, skips the contact without counting as a
            // failure.
            if (onion == null || !ONION_V3.matcher(onion).matches()) continue;
            s.dialing = true;
            ioExecutor.execute(() -> dial(id, s, onion));
        }
    }

    private void dial(ContactId c, DialState s, String onion) {
        Socket socket;
        try {
            socket = torSockets.createSocket(onion + ".onion", PORT);
        } catch (IOException e) {
            s.failures++;
            // The delay doubles per failure from one minute: 1, 2, 4, 8 minutes and so on. From
            // the 7th failure on, 64 minutes is cut to 60. Capping the shift at 20 keeps the long
            // from overflowing.
            long delay = Math.min(MIN_RETRY_MS << Math.min(s.failures - 1, 20), MAX_RETRY_MS);
            s.nextDialAtMs = clock.currentTimeMillis() + delay;
            // An extra poll at the due time, so the retry does not wait for the next regular poll.
            scheduler.schedule(this::poll, ioExecutor, delay, TimeUnit.MILLISECONDS);
            // Cleared after nextDialAtMs is written, so a poll that sees dialing false also sees
            // the new due time.
            s.dialing = false;
            LOG.info("Dial failed, retrying in " + delay + " ms: " + e.getMessage());
            return;
        }
        s.failures = 0;
        // Once this connection ends, the next dial is due no sooner than one poll interval after
        // it opened.
        s.nextDialAtMs = clock.currentTimeMillis() + POLL_INTERVAL_MS;
        s.dialing = false;
        // Registered only once the socket is open. The finally below unregisters it however the
        // read ends.
        connectionRegistry.registerConnection(c, TorConstants.ID);
        // The connection lasts until the contact closes it.
        try (Socket open = socket; InputStream in = open.getInputStream()) {
            byte[] buf = new byte[4096];
            // Blocks this I/O thread until end of stream or an error.
            while (in.read(buf) != -1) {
                // Nothing is read from a contact here yet.
            }
        } catch (IOException e) {
            LOG.info("Connection closed: " + e.getMessage());
        } finally {
            connectionRegistry.unregisterConnection(c, TorConstants.ID);
        }
    }
}
