/*
 * Counterpart of the connected event: carries just the id of the contact left with no live
 * connection, for listeners to act on.
 */
package org.melrano.core.api.plugin.event;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.event.Event;

/** Broadcast when a contact's last live connection closes. */
public class ContactDisconnectedEvent extends Event {

    private final ContactId contactId;

    public ContactDisconnectedEvent(ContactId contactId) {
        this.contactId = contactId;
    }

    public ContactId getContactId() {
        return contactId;
    }
}
