/*
 * Reports per-contact connection state as snapshots; the two default methods let implementations
 * skip address-change tracking and last-connection timing.
 */
package org.melrano.core.api.connection;

import java.util.Collections;
import java.util.List;

import org.melrano.core.api.contact.ContactId;

public interface ContactConnectionDiagnostics {

    ContactConnectionSnapshot getSnapshot(ContactId contactId);

    default List<ContactId> getContactsHoldingAddressChange() {
        return Collections.emptyList();
    }

    /**
     * Returns UNKNOWN (-1) unless overridden, so callers must check for it before treating the
     * result as elapsed milliseconds.
     */
    default long getLastConnectedAgoMs(ContactId contactId) {
        return ContactConnectionSnapshot.UNKNOWN;
    }
}
