/*
 * Carries a refusal reason as an enum; the message is the reason's name, e.g. GROUP_DISSOLVED, so
 * callers can switch on getReason rather than parse text.
 */
package org.melrano.app.api.grouptr;

/** A group action was refused; the reason says why. */
public class GroupTrAuthException extends Exception {

    public enum Reason {
        INVITE_EXPIRED, INCOGNITO_NOT_SUPPORTED, CONTACT_NOT_FOUND, CONTACT_MUST_UPDATE,
        NOT_CREATOR, GROUP_NOT_FOUND, GROUP_DISSOLVED, MEMBER_INVITES_UNAVAILABLE
    }

    private final Reason reason;

    public GroupTrAuthException(Reason reason) {
        // A null reason fails here with a NullPointerException, before the field is set.
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
