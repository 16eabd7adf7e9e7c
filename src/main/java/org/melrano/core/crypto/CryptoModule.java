/*
 * Binds CryptoComponent to CryptoComponentImpl as a singleton, so every user shares one instance
 * and its SecureRandom.
 */
package org.melrano.core.crypto;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.crypto.CryptoComponent;

@Module
public class CryptoModule {

    @Provides
    @Singleton
    CryptoComponent provideCryptoComponent(CryptoComponentImpl crypto) {
        return crypto;
    }
}
