/*
 * Builds the transport's real object graph over a database in a temporary folder, with an inline
 * Tor plugin that only reports the state the test sets and a loopback server socket acting as the
 * SOCKS proxy. One clock value, now, is shared by the auth manager, dialer, rotation and
 * diagnostics. start() wires everything and must run before any snapshot is read. The tests then
 * change Tor state, contact properties, rotation settings or the clock, and check what the
 * diagnostics report. Dials are driven by hand: the test calls poll or runs the poll the dialer
 * scheduled, then plays the proxy side of the SOCKS exchange itself.
 */
package org.melrano.transport;

import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.ACTIVE;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.AWAITING_CONFIRMATION;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.NOT_SUPPORTED;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.REACHING;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.RENEWING;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.REPAIRING;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.REVOKED;
import static org.melrano.core.api.connection.ContactConnectionSnapshot.Authorization.SETTING_UP;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.connection.ContactConnectionDiagnostics;
import org.melrano.core.api.connection.ContactConnectionSnapshot;
import org.melrano.core.api.connection.ContactConnectionSnapshot.Reach;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.SignaturePublicKey;
import org.melrano.core.api.identity.Author;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.network.NetworkStatus;
import org.melrano.core.api.plugin.OnionClientAuthManager.State;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.client.ClientHelperImpl_Factory;
import org.melrano.core.client.ContactGroupFactoryImpl_Factory;
import org.melrano.core.contact.ContactManagerImpl_Factory;
import org.melrano.core.contact.ContactModule;
import org.melrano.core.contact.ContactModule_ProvideContactManagerFactory;
import org.melrano.core.crypto.CryptoComponentImpl_Factory;
import org.melrano.core.data.BdfReaderFactoryImpl;
import org.melrano.core.data.BdfWriterFactoryImpl;
import org.melrano.core.data.MetadataParserImpl_Factory;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.identity.IdentityManagerImpl_Factory;
import org.melrano.core.identity.IdentityModule;
import org.melrano.core.identity.IdentityModule_ProvideIdentityManagerFactory;
import org.melrano.core.lifecycle.LifecycleModule;
import org.melrano.core.lifecycle.LifecycleModule_ProvideLifecycleManagerFactory;
import org.melrano.core.plugin.ConnectionRegistryImpl_Factory;
import org.melrano.core.plugin.PluginManagerImpl_Factory;
import org.melrano.core.plugin.tor.B4OnionRotation;
import org.melrano.core.plugin.tor.B4OnionRotation_Factory;
import org.melrano.core.plugin.tor.auth.OnionAuthDiagnostics;
import org.melrano.core.plugin.tor.auth.OnionAuthStore_Factory;
import org.melrano.core.plugin.tor.auth.OnionClientAuthManagerImpl;
import org.melrano.core.plugin.tor.auth.OnionClientAuthManagerImpl_Factory;
import org.melrano.core.properties.TransportPropertyManagerImpl_Factory;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.core.socks.SocksIsolationSecret;
import org.melrano.core.socks.TorSocketFactory;
import org.melrano.core.system.SystemModule;
import org.melrano.core.system.SystemModule_ProvideTaskSchedulerFactory;
import org.melrano.crypto.SettingsStreamCounterStore;
import org.melrano.wire.ZwfStreamCounter;

/**
 * Contacts' snapshots as the ZerionTransportModule provides the diagnostics, over the real
 * database, contacts, properties, connections, auth manager, rotation and Tor dialer, which
 * dials through the Tor socket factory to a SOCKS proxy on loopback.
 */
public class ContactConnectionDiagnosticsImplTest {

    private static final String ONION = "abcdefghijklmnopqrstuvwxyz234567abcdefghijklmnopqrstuvwx";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final EventBusImpl eventBus = new EventBusImpl();
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    /**
     * Time in milliseconds, read through lambdas and moved forward only by the tests, so delays
     * and ages come out exact; volatile because pool threads read it.
     */
    private volatile long now = 1_000_000;
    /** The state of the Tor plugin; the plugin itself needs the daemon. */
    private volatile Plugin.State torState = Plugin.State.DISABLED;
    private DatabaseComponentImpl db;
    private ContactManager contacts;
    private SettingsManager settings;
    private TransportPropertyManager properties;
    private ZtpPoller poller;
    private ContactConnectionDiagnosticsImpl impl;
    private ContactConnectionDiagnostics diagnostics;
    private ServerSocket proxy;
    /** The poll the dialer last scheduled on its own, and its delay; the test runs it. */
    private volatile Runnable scheduledPoll;
    /**
     * Delay of the captured poll, converted to milliseconds from whatever unit the dialer passed;
     * the first test expects ZtpPoller.MIN_RETRY_MS after a failed dial.
     */
    private volatile long scheduledPollDelayMs;

    /**
     * Each collaborator is built from those above it, so the order of these lines follows the
     * dependencies, and startServices comes last once everything is wired.
     */
    private void start() throws IOException {
        // The database lives under the rule's temporary folder, so every test that calls start()
        // begins with an empty one.
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        LifecycleManager lifecycle = LifecycleModule_ProvideLifecycleManagerFactory
                .provideLifecycleManager(new LifecycleModule(), db, eventBus);
        settings = SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                new SettingsModule(), db);
        CryptoComponent crypto = CryptoComponentImpl_Factory.newInstance();
        IdentityManager identityManager = IdentityModule_ProvideIdentityManagerFactory
                .provideIdentityManager(new IdentityModule(), lifecycle,
                        IdentityManagerImpl_Factory.newInstance(settings, crypto));
        contacts = ContactModule_ProvideContactManagerFactory.provideContactManager(
                new ContactModule(), ContactManagerImpl_Factory.newInstance(db, settings, identityManager),
                new ZwfStreamCounter(), new SettingsStreamCounterStore(settings));
        properties = TransportPropertyManagerImpl_Factory.newInstance(settings);
        ConnectionRegistry registry = ConnectionRegistryImpl_Factory.newInstance(eventBus);
        // The plugin reports the Tor transport id and whatever torState holds at the moment of the
        // call, so flipping the field changes what the plugin manager and diagnostics see without
        // any daemon; start and stop do nothing.
        Plugin tor = new Plugin() {
            @Override public TransportId getId() { return TorConstants.ID; }
            @Override public State getState() { return torState; }
            @Override public void start() { }
            @Override public void stop() { }
        };
        PluginManager plugins = PluginManagerImpl_Factory.newInstance(singleton(tor), settings);
        ClientHelper clientHelper = ClientHelperImpl_Factory.newInstance(new BdfReaderFactoryImpl(),
                new BdfWriterFactoryImpl());
        TaskScheduler scheduler =
                SystemModule_ProvideTaskSchedulerFactory.provideTaskScheduler(new SystemModule());
        OnionClientAuthManagerImpl auth = OnionClientAuthManagerImpl_Factory.newInstance(db, clientHelper,
                ContactGroupFactoryImpl_Factory.newInstance(crypto),
                MetadataParserImpl_Factory.newInstance(clientHelper),
                OnionAuthStore_Factory.newInstance(settings), crypto, () -> properties, eventBus,
                () -> now, ioExecutor, scheduler, Optional.empty());
        // Port 0 lets the system pick a free port, and the backlog of 10 queues dials until the
        // test accepts them.
        proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Every socket the factory opens goes to the proxy's port whatever timeout it is given, so
        // each dial shows up as a proxy.accept() in the test.
        TorSocketFactory torSockets = new TorSocketFactory(
                timeout -> new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort()),
                new SocksIsolationSecret(new SecureRandom()));
        // One-shot schedules are captured instead of run, so a retry poll runs only when the test
        // calls scheduledPoll.run(); each call overwrites the one before, so only the latest is
        // kept. Fixed-delay schedules go on to the real scheduler.
        TaskScheduler pollerScheduler = new TaskScheduler() {
            @Override public void schedule(Runnable task, Executor executor, long delay, TimeUnit unit) {
                scheduledPollDelayMs = unit.toMillis(delay);
                scheduledPoll = task;
            }
            @Override public void scheduleWithFixedDelay(Runnable task, Executor executor, long delay,
                    long interval, TimeUnit unit) {
                scheduler.scheduleWithFixedDelay(task, executor, delay, interval, unit);
            }
        };
        // The dialer shares the registry, plugins and auth manager with the diagnostics, which is
        // how a dial's progress reaches the snapshots.
        poller = ZtpPoller_Factory.newInstance(db, contacts, registry, plugins, auth, torSockets,
                () -> now, pollerScheduler, ioExecutor);
        ZtpPollerFactory pollers = ZtpPollerFactory_Factory.newInstance(lifecycle, poller);
        B4OnionRotation rotation = B4OnionRotation_Factory.newInstance(settings, () -> now);
        // Collaborators are passed as suppliers; the network status supplier builds a new
        // NetworkStatus(true) on each call.
        impl = ContactConnectionDiagnosticsImpl_Factory.newInstance(() -> registry, () -> plugins,
                () -> () -> new NetworkStatus(true), () -> contacts, () -> properties,
                () -> pollers, () -> rotation, () -> auth, () -> now);
        // With the uptime clock on the same fake time, getLastConnectedAgoMs can be checked
        // exactly: 3,000 ms after the connection it reports 3,000.
        impl.uptimeClock = () -> now;
        // The tests query what the module provides rather than impl, so whatever the provider does
        // with impl and rotation is covered too.
        diagnostics = ZerionTransportModule_ProvideContactConnectionDiagnosticsFactory
                .provideContactConnectionDiagnostics(new ZerionTransportModule(), eventBus, impl,
                        rotation);
        lifecycle.startServices();
    }

    @After
    public void tearDown() throws IOException {
        // shutdownNow interrupts dial tasks still running on the pool before the sockets and
        // database close.
        ioExecutor.shutdownNow();
        // db is null when start() never ran, as in the authorization test, and then the proxy was
        // never opened either.
        if (db == null) return;
        proxy.close();
        db.close();
    }

    /** A contact whose author key is all {@code b}: 0xff sorts after this device's key, so this
     *  device dials it; 0x00 sorts first, so the contact dials. */
    private ContactId addContact(int b) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) b);
        Author author = new Author("C" + b, new SignaturePublicKey(key));
        return db.transactionWithResult(false, txn -> contacts.addContact(txn, author, new byte[1952]));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times with 10 ms sleeps, about 5 seconds, then once more, failing with
        // "timed out"; dials finish on pool threads, so assertions about them wait here.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Takes the next connection at the proxy and answers its SOCKS handshake up to CONNECT;
     *  returns the requested host and port. */
    private String acceptSocks(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // The greeting is read as version, count and a single method, so this relies on the client
        // offering exactly one; the reply 5, 2 selects SOCKS5 username/password authentication.
        in.readFully(new byte[3]);
        out.write(new byte[] {5, 2});
        // Sub-negotiation: a version byte, then a length-prefixed username and a length-prefixed
        // password, both read and discarded; 1, 0 reports success.
        in.readByte();
        in.readFully(new byte[in.readUnsignedByte()]);
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] {1, 0});
        // The CONNECT request's version, command, reserved and address-type bytes; the address is
        // then read as a length-prefixed host name and a two-byte big-endian port.
        in.readFully(new byte[4]);
        byte[] host = new byte[in.readUnsignedByte()];
        in.readFully(host);
        int port = in.readUnsignedShort();
        // Success reply with an IPv4 bound address and port of all zeros, after which the client
        // treats the tunnel as open.
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return new String(host, "US-ASCII") + ":" + port;
    }

    @Test
    public void reachFollowsTorTheAddressTheDialerAndTheConnection() throws Exception {
        start();
        // With key 0xff this device dials the first contact; with key 0 the second contact is the
        // one that dials.
        ContactId dialed = addContact(0xff), dialing = addContact(0);
        ContactConnectionSnapshot s = diagnostics.getSnapshot(dialed);
        assertEquals(ContactConnectionSnapshot.Tor.OFF, s.getTor());
        assertEquals(Reach.NEEDS_TOR, s.getReach());

        torState = Plugin.State.ACTIVE;
        // With Tor up, the contact this device must dial still lacks an address, while the contact
        // that dials reports WAITING_FOR_CONTACT and needs none.
        assertEquals(Reach.NO_ADDRESS, diagnostics.getSnapshot(dialed).getReach());
        assertEquals(Reach.WAITING_FOR_CONTACT, diagnostics.getSnapshot(dialing).getReach());
        properties.mergeRemoteProperties(dialed, TorConstants.ID, singletonMap("onion3", ONION));
        // Once the onion3 property is merged the dialed contact has an address and nothing has
        // been tried yet, hence RETRY_SOON.
        assertEquals(Reach.RETRY_SOON, diagnostics.getSnapshot(dialed).getReach());

        // The proxy takes the connection but does not answer: the dial is under way.
        poller.poll();
        // Accepting but never answering leaves the dialer waiting in its SOCKS handshake, which
        // the snapshot shows as DIALING; the other contact is unaffected.
        Socket stalled = proxy.accept();
        await(() -> diagnostics.getSnapshot(dialed).getReach() == Reach.DIALING);
        assertEquals(Reach.WAITING_FOR_CONTACT, diagnostics.getSnapshot(dialing).getReach());
        // Closing the proxy side fails the dial; the next attempt is then MIN_RETRY_MS away, and
        // after now moves 20,000 ms the countdown drops by the same amount, so it is computed from
        // the fake clock.
        stalled.close();
        await(() -> diagnostics.getSnapshot(dialed).getReach() == Reach.RETRY_LATER);
        assertEquals(ZtpPoller.MIN_RETRY_MS, diagnostics.getSnapshot(dialed).getNextAttemptInMs());
        now += 20_000;
        assertEquals(ZtpPoller.MIN_RETRY_MS - 20_000,
                diagnostics.getSnapshot(dialed).getNextAttemptInMs());
        // Not due yet: no dial.
        poller.poll();
        assertEquals(Reach.RETRY_LATER, diagnostics.getSnapshot(dialed).getReach());

        // The failed dial scheduled a poll for when its retry is due, which dials.
        now += ZtpPoller.MIN_RETRY_MS - 20_000;
        assertEquals(ZtpPoller.MIN_RETRY_MS, scheduledPollDelayMs);
        // Runs the captured poll on the test thread, as the scheduler would once its delay had
        // passed.
        scheduledPoll.run();
        try (Socket connected = proxy.accept()) {
            // The dialer asks the proxy for the address with ".onion" and ZtpPoller.PORT appended;
            // after the success reply the snapshot turns ONLINE.
            assertEquals(ONION + ".onion:" + ZtpPoller.PORT, acceptSocks(connected));
            await(() -> diagnostics.getSnapshot(dialed).getReach() == Reach.ONLINE);
            now += 3_000;
            assertEquals(3_000, diagnostics.getSnapshot(dialed).getLastConnectedAgoMs());
        }
        // Leaving the try block closes the proxy side and ends the connection; once reach leaves
        // ONLINE it is RETRY_LATER again.
        await(() -> diagnostics.getSnapshot(dialed).getReach() != Reach.ONLINE);
        // A dial that connected is followed by the next after the poll interval.
        assertEquals(Reach.RETRY_LATER, diagnostics.getSnapshot(dialed).getReach());

        // ENABLING reads as Tor CONNECTING, and reach stays NEEDS_TOR even with an address and a
        // past connection.
        torState = Plugin.State.ENABLING;
        s = diagnostics.getSnapshot(dialed);
        assertEquals(ContactConnectionSnapshot.Tor.CONNECTING, s.getTor());
        assertEquals(Reach.NEEDS_TOR, s.getReach());
    }

    @Test
    public void rotationViews() throws Exception {
        start();
        ContactId c = addContact(0xff);
        // The own rotation and the contact's pending address as the rotation keeps them.
        Settings rotation = new Settings();
        // The test writes the rotation's own "b4-rotation" settings directly, with per-contact
        // keys prefixed by the contact's integer id; the same Settings object is merged again
        // below, so earlier keys stay in it.
        rotation.put("phase", "ANNOUNCING");
        rotation.putBoolean(c.getInt() + ".announced", false);
        rotation.putLong(c.getInt() + ".contactRetryAt", now + 5_000);
        settings.mergeSettings(rotation, "b4-rotation");
        // Phase ANNOUNCING with the contact not yet told reads as PREPARING; contactRetryAt 5,000
        // ms ahead gives NEW_RETRY_LATER with 5,000 left, and lists the contact as holding the
        // address change.
        ContactConnectionSnapshot s = diagnostics.getSnapshot(c);
        assertEquals(ContactConnectionSnapshot.OwnRotation.PREPARING, s.getOwnRotation());
        assertEquals(ContactConnectionSnapshot.PeerAddress.NEW_RETRY_LATER, s.getPeerAddress());
        assertEquals(5_000, s.getPeerRetryInMs());
        assertEquals(singletonList(c), diagnostics.getContactsHoldingAddressChange());
        // With announced true the own rotation reads CONTACT_NOT_MOVED.
        rotation.putBoolean(c.getInt() + ".announced", true);
        settings.mergeSettings(rotation, "b4-rotation");
        assertEquals(ContactConnectionSnapshot.OwnRotation.CONTACT_NOT_MOVED,
                diagnostics.getSnapshot(c).getOwnRotation());
        // A peer value of MIGRATED turns it to CONTACT_MOVED and drops the contact from the
        // holding list.
        rotation.put(c.getInt() + ".peer", "MIGRATED");
        settings.mergeSettings(rotation, "b4-rotation");
        assertEquals(ContactConnectionSnapshot.OwnRotation.CONTACT_MOVED,
                diagnostics.getSnapshot(c).getOwnRotation());
        assertEquals(0, diagnostics.getContactsHoldingAddressChange().size());
        // Once now reaches contactRetryAt the retry time is no longer ahead, and the peer address
        // reads NEW_ANNOUNCED.
        now += 5_000;
        assertEquals(ContactConnectionSnapshot.PeerAddress.NEW_ANNOUNCED,
                diagnostics.getSnapshot(c).getPeerAddress());
    }

    @Test
    public void authorizationStatesMapAsTheCodeSays() {
        // LEGACY gives NOT_SUPPORTED; negotiating, or confirmed without the commit sent whatever
        // the repairs, gives SETTING_UP; with the commit sent, 9 repairs gives REPAIRING and 10
        // gives AWAITING_CONFIRMATION; under AUTH_REQUIRED an open dial turns ACTIVE into
        // REACHING, and rekeying with one gives RENEWING.
        assertEquals(NOT_SUPPORTED, map(State.LEGACY, false, 0, false, 0));
        assertEquals(SETTING_UP, map(State.AUTH_NEGOTIATING, false, 0, false, 0));
        assertEquals(SETTING_UP, map(State.AUTH_CONFIRMED, false, 3, false, 0));
        assertEquals(REPAIRING, map(State.AUTH_CONFIRMED, true, 9, false, 0));
        assertEquals(AWAITING_CONFIRMATION, map(State.AUTH_CONFIRMED, true, 10, false, 0));
        assertEquals(ACTIVE, map(State.AUTH_REQUIRED, false, 0, false, 0));
        assertEquals(REACHING, map(State.AUTH_REQUIRED, false, 0, false, 1));
        assertEquals(RENEWING, map(State.AUTH_REQUIRED, false, 0, true, 1));
        assertEquals(REVOKED, map(State.REVOKED, true, 0, false, 0));
    }

    /**
     * Feeds the static mapping directly, so no graph is built and start() is not called; the last
     * three constructor arguments stay fixed at 0, 1 and 1, so only these five inputs vary.
     */
    private static ContactConnectionSnapshot.Authorization map(State state, boolean commitSent,
            int repairs, boolean rekeying, int openDials) {
        return ContactConnectionDiagnosticsImpl.authorization(new OnionAuthDiagnostics(state,
                commitSent, repairs, rekeying, 0, openDials, 1, 1));
    }
}
