/*
 * Wraps id bytes with equality and hashing based on their content, so ids work as map and set
 * keys.
 */
package org.melrano.core.api.sync;

import java.util.Arrays;

/** The 32-byte id of a message. */
public class MessageId {

    private final byte[] id;

    public MessageId(byte[] id) {
        // Copied, so changing the caller's array later cannot alter the id or its hash.
        this.id = id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageId && Arrays.equals(((MessageId) o).id, id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }
}
