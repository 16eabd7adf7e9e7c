package org.melrano.app.api.grouptr;

/**
 * Why the "Add members" button is enabled or not.
 */
public enum MemberInviteAvailability {
    /** Invites may be created for this group. */
    ALLOWED,
    /** Invites are not enabled for this account. */
    NOT_ENABLED,
    /** The group's creator is not a contact. */
    CREATOR_NOT_A_CONTACT,
    /** The group's creator is a contact but runs an older version. */
    CREATOR_ON_OLDER_VERSION,
    /** Not moderator (and no MEMBERS_MAY_INVITE). */
    UNAVAILABLE
}
