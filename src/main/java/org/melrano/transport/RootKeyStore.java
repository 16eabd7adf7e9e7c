package org.melrano.transport;

import javax.inject.Inject;

/** Stores the root keys; the root evolution manager is given it. */
public class RootKeyStore {

    /**
     * Unscoped: each injection point gets a new store.
     */
    @Inject
    RootKeyStore() {
    }
}
