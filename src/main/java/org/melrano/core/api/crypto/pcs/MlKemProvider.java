package org.melrano.core.api.crypto.pcs;

import javax.inject.Inject;

/** Provides ML-KEM; the root evolution manager is given it. */
public class MlKemProvider {

    /**
     * Takes no arguments, so Dagger can build it without other bindings.
     */
    @Inject
    MlKemProvider() {
    }
}
