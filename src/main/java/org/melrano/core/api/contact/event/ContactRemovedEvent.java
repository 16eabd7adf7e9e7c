/*
 * Carries the removed contact's id to event listeners; the id is set at construction, and the
 * event has no other state.
 */
package org.melrano.core.api.contact.event;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.event.Event;

/** Broadcast when a contact has been removed. */
public class ContactRemovedEvent extends Event {

    private final ContactId contactId;

    public ContactRemovedEvent(ContactId contactId) {
        this.contactId = contactId;
    }

    public ContactId getContactId() {
        return contactId;
    }
}
