/*
 * Holds the root key store, crypto, the ML-KEM provider and the identity exchange, all supplied by
 * injection. As a singleton, it is created once, so one store instance is held for the whole
 * component.
 */
package org.melrano.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.pcs.MlKemProvider;

/** Evolves the root keys, given their store, crypto, ML-KEM and the identity exchange. */
@Singleton
public class RootEvolutionManager {

    private final RootKeyStore store;
    private final CryptoComponent crypto;
    private final MlKemProvider mlKem;
    private final ContactIdentityExchange identityExchange;

    @Inject
    RootEvolutionManager(RootKeyStore store, CryptoComponent crypto, MlKemProvider mlKem,
            ContactIdentityExchange identityExchange) {
        this.store = store;
        this.crypto = crypto;
        this.mlKem = mlKem;
        this.identityExchange = identityExchange;
    }
}
