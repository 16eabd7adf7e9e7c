package org.melrano.app.api.grouptr;

/** A member's role in a group. */
public enum MemberRole {
    /**
     * Stored by name, but the canonical member list holds each role's ordinal, so keep this order.
     */
    CREATOR, MEMBER
}
