package org.melrano.core.api.client;

import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.sync.ClientId;

/** Makes the groups a client shares with one contact. */
public interface ContactGroupFactory {

    /**
     * The 32-byte id of the group the client version shares with the contact; both sides of the
     * contact get the same id.
     */
    byte[] createContactGroupId(ClientId clientId, int majorVersion, Contact contact);
}
