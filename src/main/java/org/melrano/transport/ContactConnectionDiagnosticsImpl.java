package org.melrano.transport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.connection.ContactConnectionDiagnostics;
import org.melrano.core.api.connection.ContactConnectionSnapshot;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.contact.event.ContactRemovedEvent;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.network.NetworkManager;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorClockSkewStatus;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TorEntryRelayStatus;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.plugin.event.ContactDisconnectedEvent;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.plugin.tor.B4OnionRotation;
import org.melrano.core.plugin.tor.B4RotationDiagnostics;
import org.melrano.core.plugin.tor.auth.OnionAuthDiagnostics;
import org.melrano.core.plugin.tor.auth.OnionClientAuthManagerImpl;

/**
 * Combines the ZTP dialer, the B4 own rotation and onion client authorization into one
 * contact connection snapshot, converting deadlines into relative durations.
 */
public class ContactConnectionDiagnosticsImpl implements ContactConnectionDiagnostics, EventListener {

    /**
     * Requires the whole value to be exactly 56 characters of lowercase base32, so an address with
     * uppercase letters or a ".onion" suffix does not count.
     */
    private static final Pattern ONION_V3 = Pattern.compile("[a-z2-7]{56}");

    /** Per-contact uptime-clock instant (ms) of the last connect or disconnect event. Absent
     *  until the first such event for the contact. */
    private final Map<ContactId, Long> lastConnected = new ConcurrentHashMap<>();
    /** Uptime clock in milliseconds; unlike {@link Clock#currentTimeMillis()} it does not
     *  follow wall-clock changes. See {@link #lastConnectedAgoMs}. */
    volatile LongSupplier uptimeClock = () -> System.nanoTime() / 1_000_000;

    private final Provider<ConnectionRegistry> connectionRegistry;
    private final Provider<PluginManager> pluginManager;
    private final Provider<NetworkManager> networkManager;
    private final Provider<ContactManager> contactManager;
    private final Provider<TransportPropertyManager> transportPropertyManager;
    private final Provider<ZtpPollerFactory> pollerFactory;
    private final Provider<B4OnionRotation> rotation;
    private final Provider<OnionClientAuthManagerImpl> onionClientAuth;
    private final Clock clock;

    /** Reach/dial state of the contact. */
    static ContactConnectionSnapshot.Reach reach(ContactConnectionSnapshot.Tor tor, boolean connected,
            boolean hasAddress, boolean designatedDialer, ZtpDialDiagnostics d, long now) {
        // The order sets precedence. A live connection reports ONLINE even while Tor is down, and
        // an in-flight dial reports DIALING even when this device is not the designated dialer.
        if (connected) return ContactConnectionSnapshot.Reach.ONLINE;
        if (!tor.isUp()) return ContactConnectionSnapshot.Reach.NEEDS_TOR;
        if (d != null && d.isDialing()) return ContactConnectionSnapshot.Reach.DIALING;
        // A missing address only matters for the designated dialer. The other side is simply
        // waiting for the contact to call.
        if (!designatedDialer) return ContactConnectionSnapshot.Reach.WAITING_FOR_CONTACT;
        if (!hasAddress) return ContactConnectionSnapshot.Reach.NO_ADDRESS;
        // With no dial diagnostics (d == null) this check is skipped and the result is RETRY_SOON.
        // A deadline equal to now also gives RETRY_SOON.
        if (d != null && d.getNextDialAtMs() > now) return ContactConnectionSnapshot.Reach.RETRY_LATER;
        return ContactConnectionSnapshot.Reach.RETRY_SOON;
    }

    /** Maps the own B4 rotation onto {@link ContactConnectionSnapshot.OwnRotation}: idle outside
     *  the announcing phase, {@code CONTACT_MOVED} once the peer has migrated, {@code PREPARING}
     *  until announced, otherwise {@code CONTACT_NOT_MOVED}. */
    static ContactConnectionSnapshot.OwnRotation ownRotation(B4RotationDiagnostics d) {
        if (d.getPhase() != B4OnionRotation.RotationPhase.ANNOUNCING) {
            return ContactConnectionSnapshot.OwnRotation.IDLE;
        }
        // The peer having migrated is checked before the announced flag, so CONTACT_MOVED wins
        // even if isAnnounced() is false.
        if (d.getPeerState() == B4OnionRotation.PeerRotationState.MIGRATED) {
            return ContactConnectionSnapshot.OwnRotation.CONTACT_MOVED;
        }
        if (!d.isAnnounced()) {
            return ContactConnectionSnapshot.OwnRotation.PREPARING;
        }
        return ContactConnectionSnapshot.OwnRotation.CONTACT_NOT_MOVED;
    }

    /** Like {@link #ownRotation(B4RotationDiagnostics)}, except that a contact which client auth
     *  holds at its previous address is reported as {@code CONTACT_NOT_MOVED}. */
    static ContactConnectionSnapshot.OwnRotation ownRotation(B4RotationDiagnostics b4d,
            OnionAuthDiagnostics authd) {
        // This takes precedence over every rotation phase, including phases that would otherwise
        // report IDLE.
        if (authd.isHoldingPreviousAddress()) return ContactConnectionSnapshot.OwnRotation.CONTACT_NOT_MOVED;
        return ownRotation(b4d);
    }

    /** Maps this device's client-auth state with the contact onto
     *  {@link ContactConnectionSnapshot.Authorization}. */
    static ContactConnectionSnapshot.Authorization authorization(OnionAuthDiagnostics authd) {
        switch (authd.getState()) {
            case AUTH_REQUIRED:
                if (authd.isRenewing()) return ContactConnectionSnapshot.Authorization.RENEWING;
                if (authd.isReaching()) return ContactConnectionSnapshot.Authorization.REACHING;
                return ContactConnectionSnapshot.Authorization.ACTIVE;
            case AUTH_CONFIRMED:
                // A confirmed state whose commit has not been sent is reported the same way as
                // AUTH_NEGOTIATING.
                if (!authd.isCommitSent()) return ContactConnectionSnapshot.Authorization.SETTING_UP;
                if (authd.isRepairing()) return ContactConnectionSnapshot.Authorization.REPAIRING;
                return ContactConnectionSnapshot.Authorization.AWAITING_CONFIRMATION;
            case AUTH_NEGOTIATING:
                return ContactConnectionSnapshot.Authorization.SETTING_UP;
            case REVOKED:
                return ContactConnectionSnapshot.Authorization.REVOKED;
            // Any other state falls through to NOT_SUPPORTED.
            default:
                return ContactConnectionSnapshot.Authorization.NOT_SUPPORTED;
        }
    }

    /** Whether the contact is dialed at its authorized address, in which case the peer address
     *  is reported as current. */
    static boolean dialsAuthorizedAddress(ContactConnectionSnapshot.Authorization authorization) {
        // SETTING_UP, REVOKED and NOT_SUPPORTED are left out, so those contacts take the B4
        // pending-address view in build.
        return authorization == ContactConnectionSnapshot.Authorization.ACTIVE
                || authorization == ContactConnectionSnapshot.Authorization.RENEWING
                || authorization == ContactConnectionSnapshot.Authorization.REACHING
                || authorization == ContactConnectionSnapshot.Authorization.REPAIRING
                || authorization == ContactConnectionSnapshot.Authorization.AWAITING_CONFIRMATION;
    }

    static ContactConnectionSnapshot.PeerAddress peerAddress(B4RotationDiagnostics d, long now) {
        if (!d.isContactAddressPending()) return ContactConnectionSnapshot.PeerAddress.CURRENT;
        // The comparison is strict, so a retry deadline equal to now reports NEW_ANNOUNCED.
        if (d.getContactRetryAtMs() > now) return ContactConnectionSnapshot.PeerAddress.NEW_RETRY_LATER;
        return ContactConnectionSnapshot.PeerAddress.NEW_ANNOUNCED;
    }

    /** The repair count for {@link ContactConnectionSnapshot.Authorization#REPAIRING} or the reach
     *  repair count for {@link ContactConnectionSnapshot.Authorization#REACHING}; zero otherwise. */
    static int repairAttempts(ContactConnectionSnapshot.Authorization authorization,
            OnionAuthDiagnostics authd) {
        if (authorization == ContactConnectionSnapshot.Authorization.REPAIRING) {
            return authd.getRepairs();
        }
        if (authorization == ContactConnectionSnapshot.Authorization.REACHING) {
            return authd.getReachRepairs();
        }
        return 0;
    }

    static ContactConnectionSnapshot build(ContactConnectionSnapshot.Tor tor, boolean connected,
            boolean hasAddress, boolean designatedDialer, ZtpDialDiagnostics d,
            long lastConnectedAgoMs, B4RotationDiagnostics b4d,
            OnionAuthDiagnostics authd, long now) {
        ContactConnectionSnapshot.Reach reach =
                reach(tor, connected, hasAddress, designatedDialer, d, now);
        // This is positive only for RETRY_LATER, because that state guarantees nextDialAt > now,
        // and -1 otherwise. For example, nextDialAt 10_000 and now 7_500 give 2_500.
        long dialRetryInMs = (reach == ContactConnectionSnapshot.Reach.RETRY_LATER && d != null)
                ? d.getNextDialAtMs() - now : -1L;
        ContactConnectionSnapshot.Authorization authorization = authorization(authd);
        // An authorized address overrides any pending B4 address change.
        ContactConnectionSnapshot.PeerAddress peerAddress =
                dialsAuthorizedAddress(authorization)
                        ? ContactConnectionSnapshot.PeerAddress.CURRENT
                        : peerAddress(b4d, now);
        // The same rule applies here: NEW_RETRY_LATER implies retryAt > now, so the value is at
        // least 1, and it is -1 otherwise.
        long peerAddressRetryInMs =
                peerAddress == ContactConnectionSnapshot.PeerAddress.NEW_RETRY_LATER
                        ? b4d.getContactRetryAtMs() - now : -1L;
        // Generations are reported as 0 whenever client auth is unsupported or revoked.
        boolean hasGenerations = authorization != ContactConnectionSnapshot.Authorization.NOT_SUPPORTED
                && authorization != ContactConnectionSnapshot.Authorization.REVOKED;
        return new ContactConnectionSnapshot(tor, reach,
                dialRetryInMs, lastConnectedAgoMs, peerAddress, peerAddressRetryInMs,
                ownRotation(b4d, authd), authorization,
                repairAttempts(authorization, authd),
                hasGenerations ? authd.getOwnGeneration() : 0,
                hasGenerations ? authd.getContactGeneration() : 0);
    }

    /** Whether the contact's stored remote Tor properties hold a well-formed v3 onion address. */
    private boolean hasAddress(ContactId c) {
        Map<String, String> props = transportPropertyManager.get()
                .getRemoteProperties(c, TorConstants.ID);
        String onion3 = props.get("onion3");
        return onion3 != null && ONION_V3.matcher(onion3).matches();
    }

    /** Milliseconds on the uptime clock since the last connect or disconnect, computed on
     *  demand; -1 if none has been seen. */
    long lastConnectedAgoMs(ContactId c) {
        // No entry means no event has been seen since startup or since the contact was removed.
        Long at = lastConnected.get(c);
        if (at == null) return -1L;
        // The clamp keeps a replaced uptime clock that reads earlier than the stamp from giving a
        // negative age. For example, a stamp of 5_000 read at 12_000 gives 7_000.
        return Math.max(0L, uptimeClock.getAsLong() - at);
    }

    /**
     * Dependencies are kept as providers and resolved on each call. Only the clock is resolved up
     * front.
     */
    @Inject
    ContactConnectionDiagnosticsImpl(Provider<ConnectionRegistry> connectionRegistry,
            Provider<PluginManager> pluginManager, Provider<NetworkManager> networkManager,
            Provider<ContactManager> contactManager,
            Provider<TransportPropertyManager> transportPropertyManager,
            Provider<ZtpPollerFactory> pollerFactory,
            Provider<B4OnionRotation> rotation,
            Provider<OnionClientAuthManagerImpl> onionClientAuth,
            Clock clock) {
        this.connectionRegistry = connectionRegistry;
        this.pluginManager = pluginManager;
        this.networkManager = networkManager;
        this.contactManager = contactManager;
        this.transportPropertyManager = transportPropertyManager;
        this.pollerFactory = pollerFactory;
        this.rotation = rotation;
        this.onionClientAuth = onionClientAuth;
        this.clock = clock;
    }

    /** Own transport status, gathered from the Tor plugin and the device network and passed
     *  through the pure {@link #torStatus(boolean, boolean, Plugin.State, long, boolean, boolean)}. */
    private ContactConnectionSnapshot.Tor torStatus() {
        PluginManager pm = pluginManager.get();
        Plugin torPlugin = pm.getPlugin(TorConstants.ID);
        // A plugin without the skew or entry-relay interfaces counts as no skew and not failing. A
        // missing plugin becomes a null state, which torStatus reports as OFF.
        long skew = torPlugin instanceof TorClockSkewStatus
                ? ((TorClockSkewStatus) torPlugin).getCurrentClockSkewSeconds() : 0L;
        boolean entryRelayFailing = torPlugin instanceof TorEntryRelayStatus
                && ((TorEntryRelayStatus) torPlugin).isEntryRelayFailing();
        return torStatus(pm.isOfflineMode(), pm.isConnectionsPaused(),
                torPlugin == null ? null : torPlugin.getState(), skew, entryRelayFailing,
                networkManager.get().getNetworkStatus().isConnected());
    }

    /** Pure projection of the Tor status without an entry relay failure, so it is testable
     *  without the Tor plugin. */
    static ContactConnectionSnapshot.Tor torStatus(boolean offlineMode, boolean paused,
            Plugin.State torState, long skewSeconds, boolean networkConnected) {
        // Entry-relay failure is fixed at false, so this overload never returns
        // ENTRY_RELAY_FAILING.
        return torStatus(offlineMode, paused, torState, skewSeconds, false, networkConnected);
    }

    /** Precedence: offline mode, paused, off, clock wrong, entry relay failing, connected,
     *  no internet, connecting. {@code entryRelayFailing} only counts while Tor is ACTIVE. */
    static ContactConnectionSnapshot.Tor torStatus(boolean offlineMode, boolean paused,
            Plugin.State torState, long skewSeconds, boolean entryRelayFailing,
            boolean networkConnected) {
        if (offlineMode) return ContactConnectionSnapshot.Tor.OFFLINE_MODE;
        if (paused) return ContactConnectionSnapshot.Tor.PAUSED;
        if (torState == null || torState == Plugin.State.DISABLED) return ContactConnectionSnapshot.Tor.OFF;
        // Any nonzero skew, ahead or behind, outranks every state except DISABLED and null,
        // including a fully ACTIVE Tor.
        if (skewSeconds != 0L) return ContactConnectionSnapshot.Tor.CLOCK_WRONG;
        if (torState == Plugin.State.ACTIVE && entryRelayFailing) {
            return ContactConnectionSnapshot.Tor.ENTRY_RELAY_FAILING;
        }
        if (torState == Plugin.State.ACTIVE) return ContactConnectionSnapshot.Tor.CONNECTED;
        // NO_INTERNET is reached only while Tor is not ACTIVE. An active Tor reports CONNECTED
        // whatever the network status says.
        if (!networkConnected) return ContactConnectionSnapshot.Tor.NO_INTERNET;
        return ContactConnectionSnapshot.Tor.CONNECTING;
    }

    @Override
    public ContactConnectionSnapshot getSnapshot(ContactId c) {
        boolean designatedDialer = ZtpPoller.isDesignatedDialer(contactManager.get().getContact(c));
        boolean connected = connectionRegistry.get().isConnected(c);
        ZtpPoller poller = pollerFactory.get().getPoller(TorConstants.ID);
        // Without a Tor poller the reach can be neither DIALING nor RETRY_LATER.
        ZtpDialDiagnostics d = (poller == null) ? null : poller.diagnostics(c.getInt());
        B4RotationDiagnostics b4d = rotation.get().diagnostics(c);
        OnionAuthDiagnostics authd = onionClientAuth.get().diagnostics(c);
        // Deadlines are compared against the wall clock, while the last-connected age uses the
        // uptime clock.
        return build(torStatus(), connected, hasAddress(c), designatedDialer, d,
                lastConnectedAgoMs(c), b4d,
                authd, clock.currentTimeMillis());
    }

    // Stamp the uptime clock on each connect and disconnect, and drop the entry when the
    // contact is removed.
    @Override
    public void eventOccurred(Event e) {
        // A connect and a disconnect both restamp the entry, so the age measures time since the
        // last change in either direction.
        if (e instanceof ContactConnectedEvent) {
            lastConnected.put(((ContactConnectedEvent) e).getContactId(),
                    uptimeClock.getAsLong());
        } else if (e instanceof ContactDisconnectedEvent) {
            lastConnected.put(((ContactDisconnectedEvent) e).getContactId(),
                    uptimeClock.getAsLong());
        } else if (e instanceof ContactRemovedEvent) {
            lastConnected.remove(((ContactRemovedEvent) e).getContactId());
        }
    }

    /** The union, in insertion order, of contacts holding a B4 address rotation
     *  ({@link B4OnionRotation#getContactsHoldingRotation()}) and contacts held at an old
     *  client-auth address ({@link OnionClientAuthManagerImpl#getContactsHoldingOldAddress()}). */
    @Override
    public List<ContactId> getContactsHoldingAddressChange() {
        // The set removes contacts that appear in both sources. Rotation holders come first,
        // followed by any client-auth holders not already listed.
        Set<ContactId> held = new LinkedHashSet<>(rotation.get().getContactsHoldingRotation());
        held.addAll(onionClientAuth.get().getContactsHoldingOldAddress());
        return new ArrayList<>(held);
    }

    /** {@link #lastConnectedAgoMs} if a connect or disconnect has been seen; otherwise the time
     *  since the later of the persisted client-auth and rotation last-contact timestamps,
     *  measured against the wall clock, or -1 if neither is known. */
    @Override
    public long getLastConnectedAgoMs(ContactId c) {
        long primary = lastConnectedAgoMs(c);
        if (primary != -1L) return primary;
        // A persisted value of 0 or less is treated as unknown.
        long persisted = Math.max(onionClientAuth.get().getLastContactMs(c),
                rotation.get().getLastContactMs(c));
        // The clamp covers a wall clock that now reads before the stored stamp. For example,
        // persisted 1_000_000 and now 1_004_000 give 4_000.
        return persisted <= 0 ? -1 : Math.max(0L, clock.currentTimeMillis() - persisted);
    }
}
