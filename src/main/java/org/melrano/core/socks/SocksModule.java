package org.melrano.core.socks;

import java.security.SecureRandom;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class SocksModule {

    /** One secret per run of the program, so its connections are isolated from other runs'. */
    @Provides @Singleton
    SocksIsolationSecret provideSocksIsolationSecret() {
        // Singleton, so each component makes one secret, drawn from SecureRandom so it cannot be
        // guessed.
        return new SocksIsolationSecret(new SecureRandom());
    }
}
