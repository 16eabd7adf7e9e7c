/*
 * Event describing a received delete record for a group post: the contact and message it came in
 * on, the group and epoch, the sender's key, the targeted post id, a timestamp and the record
 * signature. All eight values are stored exactly as passed and returned by plain getters.
 */
package org.melrano.app.api.messaging.event;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.sync.MessageId;

public class GroupPostDeleteReceivedEvent extends Event {

    private final ContactId contactId;
    private final MessageId messageId;
    private final byte[] groupId;
    private final long epoch;
    private final byte[] senderPubKey;
    /**
     * The id of the post the delete record targets, as distinct from messageId, which identifies
     * the incoming message itself.
     */
    private final byte[] targetPostId;
    private final long timestamp;
    private final byte[] recordSig;

    /**
     * No argument is validated; the byte arrays are kept by reference, so later changes to the
     * caller's arrays show through the getters.
     */
    public GroupPostDeleteReceivedEvent(ContactId contactId,
            MessageId messageId, byte[] groupId, long epoch,
            byte[] senderPubKey, byte[] targetPostId, long timestamp,
            byte[] recordSig) {
        this.contactId = contactId;
        this.messageId = messageId;
        this.groupId = groupId;
        this.epoch = epoch;
        this.senderPubKey = senderPubKey;
        this.targetPostId = targetPostId;
        this.timestamp = timestamp;
        this.recordSig = recordSig;
    }

    public ContactId getContactId() {
        return contactId;
    }

    public long getEpoch() {
        return epoch;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public byte[] getRecordSig() {
        return recordSig;
    }

    public byte[] getSenderPubKey() {
        return senderPubKey;
    }

    public byte[] getTargetPostId() {
        return targetPostId;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
