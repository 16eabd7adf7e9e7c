package org.melrano.core.api.sync;

/**
 * A message for a client at one of its major versions, in a group: for a message between two
 * contacts, the group the client shares with the contact.
 */
public class Message {

    private final MessageId id;
    private final byte[] groupId;
    private final ClientId clientId;
    /**
     * Together with the client id, selects the validator and hook registered for this message.
     */
    private final int majorVersion;
    private final long timestamp;
    private final byte[] body;

    /**
     * The arrays are kept as given, not copied as MessageId copies its own. Changing one
     * afterwards changes the message.
     */
    public Message(MessageId id, byte[] groupId, ClientId clientId, int majorVersion,
            long timestamp, byte[] body) {
        this.id = id;
        this.groupId = groupId;
        this.clientId = clientId;
        this.majorVersion = majorVersion;
        this.timestamp = timestamp;
        this.body = body;
    }

    public MessageId getId() {
        return id;
    }

    public byte[] getGroupId() {
        return groupId;
    }

    public ClientId getClientId() {
        return clientId;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getBody() {
        return body;
    }
}
