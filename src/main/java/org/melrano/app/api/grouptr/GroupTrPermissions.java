package org.melrano.app.api.grouptr;

/**
 * Per-member permission flags for group transmitter groups.
 */
public interface GroupTrPermissions {

    /** Granter may push group membership. */
    long GRANT_MAY_ADD_MEMBERS = 1L << 0;
    /**
     * Group-creation default: whether members may invite their contacts.
     */
    long MEMBERS_MAY_INVITE = 1L << 0;
}
