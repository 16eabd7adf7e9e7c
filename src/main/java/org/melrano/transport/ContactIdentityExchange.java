/*
 * Keeps the database, the identity manager and the crypto component handed to it by injection.
 * Being a singleton, one instance is shared by every class that injects it, including the root
 * evolution manager.
 */
package org.melrano.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.identity.IdentityManager;

/** Exchanges identities with contacts, given the database, the identity manager and crypto. */
@Singleton
public class ContactIdentityExchange {

    private final DatabaseComponent db;
    private final IdentityManager identityManager;
    private final CryptoComponent crypto;

    @Inject
    ContactIdentityExchange(DatabaseComponent db, IdentityManager identityManager,
            CryptoComponent crypto) {
        this.db = db;
        this.identityManager = identityManager;
        this.crypto = crypto;
    }
}
