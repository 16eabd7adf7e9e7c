/*
 * Event reporting that a member-invite message arrived from a contact, carrying its message id, a
 * numeric message type and the record as a BdfList. Values are stored as given and returned
 * unchanged.
 */
package org.melrano.app.api.messaging.event;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.sync.MessageId;

/**
 * A member-invite message arrived; carries its record.
 */
public class GroupTrMemberInviteRecordEvent extends Event {

    private final ContactId contactId;
    private final MessageId messageId;
    /**
     * Kept as a raw int; no range or known-value check happens here.
     */
    private final int messageType;
    private final BdfList record;

    public GroupTrMemberInviteRecordEvent(ContactId contactId, MessageId messageId,
            int messageType, BdfList record) {
        this.contactId = contactId;
        this.messageId = messageId;
        this.messageType = messageType;
        this.record = record;
    }

    public ContactId getContactId() {
        return contactId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public BdfList getRecord() {
        return record;
    }
}
