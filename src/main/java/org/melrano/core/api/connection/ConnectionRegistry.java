package org.melrano.core.api.connection;

import java.util.Collection;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.plugin.TransportId;

/**
 * The live connections to contacts. A contact's first connection broadcasts a
 * ContactConnectedEvent, its last one closing a ContactDisconnectedEvent.
 */
public interface ConnectionRegistry {

    /**
     * Each registration is ended by an unregisterConnection call with the same contact and
     * transport.
     */
    void registerConnection(ContactId c, TransportId t);

    /**
     * If this was the contact's last connection, the disconnected event follows.
     */
    void unregisterConnection(ContactId c, TransportId t);

    /** Whether the contact has a live connection over any transport. */
    boolean isConnected(ContactId c);

    /** The contacts with a live connection over the transport. */
    Collection<ContactId> getConnectedContacts(TransportId t);
}
