/*
 * Wraps a contact's local int so it can serve as a map key: equality and hash come only from that
 * int.
 */
package org.melrano.core.api.contact;

/** The local number of a contact. */
public class ContactId {

    private final int id;

    public ContactId(int id) {
        this.id = id;
    }

    public int getInt() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactId && ((ContactId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
