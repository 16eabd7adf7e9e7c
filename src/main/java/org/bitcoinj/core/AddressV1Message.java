/*
 * Reads and builds an "addr" message whose peer addresses always use address serialization version
 * 1. parse reads a variable-length count, rejects counts above MAX_ADDRESSES, then reads each
 * PeerAddress at the cursor, moving the cursor and the message length forward by each entry's
 * size. addAddress takes only version 1 addresses, then clears cached state and marks the length
 * unknown.
 */
package org.bitcoinj.core;

import java.util.ArrayList;
import java.util.List;

/**
 * An "addr" message on the P2P network, using address serialization protocol version 1.
 */
public class AddressV1Message extends AddressMessage {
    AddressV1Message(NetworkParameters params, byte[] payloadBytes, int offset, MessageSerializer serializer,
            int length) {
        super(params, payloadBytes, offset, serializer, length);
    }
    
    AddressV1Message(NetworkParameters params, byte[] payloadBytes, MessageSerializer serializer, int length) {
        super(params, payloadBytes, 0, serializer, length);
    }
    
    AddressV1Message(NetworkParameters params, byte[] payloadBytes, int offset) {
        // Without a given serializer or length, the network's default serializer is used and the
        // size is left unknown.
        super(params, payloadBytes, offset, params.getDefaultSerializer(), Message.UNKNOWN_LENGTH);
    }
    
    AddressV1Message(NetworkParameters params, byte[] payloadBytes) {
        super(params, payloadBytes, 0, params.getDefaultSerializer(), Message.UNKNOWN_LENGTH);
    }
    
    @Override
    public void addAddress(PeerAddress peerAddress) {
        final int protocolVersion = peerAddress.serializer.getProtocolVersion();
        // Rejecting other versions keeps every entry in the list in the same version 1 format that
        // parse produces.
        if (protocolVersion != 1) {
            throw new IllegalStateException("invalid protocolVersion: " + protocolVersion);
        }
        // The list changes after this call, so cached state is dropped first and the length is
        // marked unknown after the add.
        unCache();
        peerAddress.setParent(this);
        addresses.add(peerAddress);
        length = Message.UNKNOWN_LENGTH;
    }

    @Override
    protected void parse() {
        final VarInt varInt = readVarInt();
        int numAddresses = varInt.intValue();
        // The count is checked before the list is allocated, so an oversized declared count fails
        // without reserving that capacity.
        if (numAddresses > MAX_ADDRESSES) {
            throw new ProtocolException("Address message too large.");
        }
        addresses = new ArrayList<>(numAddresses);
        // The parent's serializer is copied with version 1 forced, whatever version the message's
        // own serializer has.
        final MessageSerializer serializer = this.serializer.withProtocolVersion(1);
        // The length starts at the count's encoded size (for example 1 byte for counts below 253),
        // then grows by each address's size in step with the cursor.
        length = varInt.getSizeInBytes();
        for (int i = 0; i < numAddresses; i++) {
            PeerAddress addr = new PeerAddress(params, payload, cursor, this, serializer);
            addresses.add(addr);
            cursor += addr.getMessageSize();
            length += addr.getMessageSize();
        }
    }
    
    @Override
    public String toString() {
        return "addr: " + Utils.SPACE_JOINER.join(addresses);
    }
}
