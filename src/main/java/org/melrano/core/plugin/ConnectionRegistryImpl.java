/*
 * Counts the open connections per contact and transport, and turns a contact's first open and last
 * close into connected and disconnected events. All map access happens under the map's own lock.
 * Events are broadcast after the lock is released, so listeners run without it held.
 */
package org.melrano.core.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.plugin.event.ContactDisconnectedEvent;

/** Counts the live connections per contact and transport. */
class ConnectionRegistryImpl implements ConnectionRegistry {

    private final EventBus eventBus;
    /** Per contact, the number of live connections per transport; no entry means none. */
    private final Map<ContactId, Map<TransportId, Integer>> connections = new HashMap<>();

    @Inject
    ConnectionRegistryImpl(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void registerConnection(ContactId c, TransportId t) {
        boolean first;
        synchronized (connections) {
            // A contact's inner map is created on its first connection and removed when emptied,
            // so it is empty here only for a contact with no connection yet.
            Map<TransportId, Integer> m = connections.computeIfAbsent(c, k -> new HashMap<>());
            first = m.isEmpty();
            // Example: two connections over one transport count 2, and a second transport adds its
            // own 1; only the very first of these fires ContactConnectedEvent.
            m.merge(t, 1, Integer::sum);
        }
        if (first) eventBus.broadcast(new ContactConnectedEvent(c));
    }

    @Override
    public void unregisterConnection(ContactId c, TransportId t) {
        boolean last = false;
        synchronized (connections) {
            Map<TransportId, Integer> m = connections.get(c);
            // Unregistering a pair that was never registered, or is already fully closed, does
            // nothing and fires no event.
            if (m == null || !m.containsKey(t)) return;
            // Example: a count of 2 drops to 1 and stays; a count of 1 drops to 0 and its entry
            // goes, so any entry present means at least one connection.
            if (m.merge(t, -1, Integer::sum) == 0) m.remove(t);
            if (m.isEmpty()) {
                // Dropping the empty inner map keeps isConnected a plain key check and lets the
                // next registration count as first.
                connections.remove(c);
                last = true;
            }
        }
        if (last) eventBus.broadcast(new ContactDisconnectedEvent(c));
    }

    @Override
    public boolean isConnected(ContactId c) {
        synchronized (connections) {
            return connections.containsKey(c);
        }
    }

    @Override
    public Collection<ContactId> getConnectedContacts(TransportId t) {
        List<ContactId> connected = new ArrayList<>();
        synchronized (connections) {
            for (Map.Entry<ContactId, Map<TransportId, Integer>> e : connections.entrySet()) {
                if (e.getValue().containsKey(t)) connected.add(e.getKey());
            }
        }
        // A new list filled under the lock, so the caller may iterate it while connections change.
        return connected;
    }
}
