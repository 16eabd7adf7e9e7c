package org.melrano.app.api.grouptr;

/**
 * Delivery state of one's own post in a group.
 */
public enum GroupTrPostDelivery {

    /** Built and stored; no upload attempt has been made. */
    WAITING,
    /** Handed over for sending. */
    SENT,
    /** Every push was acknowledged. */
    DELIVERED
}
