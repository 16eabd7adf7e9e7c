package org.melrano.core.plugin.tor;

import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.event.ContactRemovedEvent;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.plugin.event.ContactDisconnectedEvent;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.system.Clock;

/**
 * The rotation of this device's own onion address, as kept in the settings namespace
 * {@link #NAMESPACE}: the phase under {@link #K_PHASE}, and per contact (keys that start with its
 * id) whether the new address was announced to it, whether it has moved to it, the retry time of
 * the contact's own new address while that is pending, and when the contact was last connected.
 */
@Singleton
public class B4OnionRotation implements EventListener {

    /** Where the own rotation stands. */
    public enum RotationPhase {
        /** No rotation under way. */
        IDLE,
        /** A new address is up and being announced to the contacts. */
        ANNOUNCING
    }

    /** Whether a contact has moved to the announced address. */
    public enum PeerRotationState {
        NOT_MIGRATED,
        MIGRATED
    }

    static final String NAMESPACE = "b4-rotation";
    static final String K_PHASE = "phase";
    /**
     * These are suffixes after the contact id, so contact 7's peer state sits under "7.peer".
     */
    static final String K_ANNOUNCED = ".announced", K_PEER = ".peer",
            K_CONTACT_RETRY_AT = ".contactRetryAt", K_LAST_CONTACT = ".lastContact";

    private final SettingsManager settingsManager;
    private final Clock clock;

    @Inject
    B4OnionRotation(SettingsManager settingsManager, Clock clock) {
        this.settingsManager = settingsManager;
        this.clock = clock;
    }

    private static RotationPhase phase(Settings s) {
        String phase = s.get(K_PHASE);
        // No stored phase means IDLE. An unknown name makes valueOf throw IllegalArgumentException
        // to the caller.
        return phase == null ? RotationPhase.IDLE : RotationPhase.valueOf(phase);
    }

    private static PeerRotationState peerState(Settings s, int id) {
        String state = s.get(id + K_PEER);
        // No stored state means NOT_MIGRATED. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return state == null ? PeerRotationState.NOT_MIGRATED : PeerRotationState.valueOf(state);
    }

    /** The contact's view of the rotation; its own new address is pending while a retry time is
     *  stored for it. */
    public B4RotationDiagnostics diagnostics(ContactId c) {
        Settings s = settingsManager.getSettings(NAMESPACE);
        int id = c.getInt();
        // Pending depends only on the key being present. Without it, the retry time reads as 0 and
        // pending as false.
        String retryAt = s.get(id + K_CONTACT_RETRY_AT);
        return new B4RotationDiagnostics(phase(s), s.getBoolean(id + K_ANNOUNCED, false),
                peerState(s, id), retryAt != null, s.getLong(id + K_CONTACT_RETRY_AT, 0));
    }

    /** The contacts the rotation waits for: while announcing, those not moved yet. */
    public Collection<ContactId> getContactsHoldingRotation() {
        Settings s = settingsManager.getSettings(NAMESPACE);
        List<ContactId> holding = new ArrayList<>();
        if (phase(s) != RotationPhase.ANNOUNCING) return holding;
        // Any contact with an announced key counts, whatever the key's value.
        for (String key : s.keySet()) {
            if (!key.endsWith(K_ANNOUNCED)) continue;
            // The key "7.announced" gives id 7. A key whose prefix is not a number throws
            // NumberFormatException.
            int id = Integer.parseInt(key.substring(0, key.length() - K_ANNOUNCED.length()));
            if (peerState(s, id) != PeerRotationState.MIGRATED) holding.add(new ContactId(id));
        }
        return holding;
    }

    /** When the contact last connected or disconnected, or 0 if never. */
    public long getLastContactMs(ContactId c) {
        return settingsManager.getSettings(NAMESPACE).getLong(c.getInt() + K_LAST_CONTACT, 0);
    }

    @Override
    public void eventOccurred(Event e) {
        if (e instanceof ContactConnectedEvent) {
            // Connecting and disconnecting both refresh the last-contact time.
            contacted(((ContactConnectedEvent) e).getContactId());
        } else if (e instanceof ContactDisconnectedEvent) {
            contacted(((ContactDisconnectedEvent) e).getContactId());
        } else if (e instanceof ContactRemovedEvent) {
            int id = ((ContactRemovedEvent) e).getContactId().getInt();
            // All four per-contact keys go. The namespace-wide phase stays as it is.
            settingsManager.deleteSettings(NAMESPACE, asList(id + K_ANNOUNCED, id + K_PEER,
                    id + K_CONTACT_RETRY_AT, id + K_LAST_CONTACT));
        }
    }

    private void contacted(ContactId c) {
        Settings s = new Settings();
        // Only this one key is put in s for the merge.
        s.putLong(c.getInt() + K_LAST_CONTACT, clock.currentTimeMillis());
        settingsManager.mergeSettings(s, NAMESPACE);
    }
}
