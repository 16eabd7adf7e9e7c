/*
 * Manages per-contact onion client authorization. It decides which onion address to dial and
 * whether inbound connections are accepted, handles credential refeeding and rotation of the
 * authorized service, and tracks a State for each contact.
 */
package org.melrano.core.api.plugin;

import org.melrano.core.api.contact.ContactId;

public interface OnionClientAuthManager {

    enum State {
        LEGACY,
        AUTH_NEGOTIATING,
        AUTH_CONFIRMED,
        AUTH_REQUIRED,
        REVOKED
    }

    String getDialOnion(ContactId contactId);

    void inboundViaAuthorizedService(ContactId contactId);

    boolean acceptsInbound(ContactId contactId, boolean fromAuthorizedService);

    void refeedCredentials();

    void rotateAuthorizedService();

    void resetNegotiation(ContactId contactId);

    State getState(ContactId contactId);
}
