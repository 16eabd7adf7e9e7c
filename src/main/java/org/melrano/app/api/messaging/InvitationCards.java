package org.melrano.app.api.messaging;

import org.melrano.core.api.db.Transaction;

/**
 * Reads the open/closed state of the invitation cards stored per
 * conversation slot.
 */
public interface InvitationCards {

    /**
     * Whether the card with the given invitationId is still open in the
     * conversation slot identified by typeIndex.
     */
    boolean stillOpen(Transaction txn, int typeIndex, byte[] invitationId);
}
