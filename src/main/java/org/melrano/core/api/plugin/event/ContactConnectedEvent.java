/*
 * Carries just the id of the contact whose first live connection opened; listeners fetch any other
 * data about the contact themselves.
 */
package org.melrano.core.api.plugin.event;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.event.Event;

/** Broadcast when a contact's first live connection opens. */
public class ContactConnectedEvent extends Event {

    private final ContactId contactId;

    public ContactConnectedEvent(ContactId contactId) {
        this.contactId = contactId;
    }

    public ContactId getContactId() {
        return contactId;
    }
}
