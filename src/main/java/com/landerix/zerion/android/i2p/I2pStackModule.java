package com.landerix.zerion.android.i2p;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.transport.i2p.I2pStack;

/**
 * Holds just the provider that its existing factory calls; it is compiled before the annotation
 * processors run (see the pom), so that Dagger uses that factory.
 */
@Module
public class I2pStackModule {

    /**
     * One I2pStack for the whole graph; it is also the instance AppModule.EagerSingletons builds
     * at start.
     */
    @Provides
    @Singleton
    I2pStack provideI2pStack() {
        return new I2pStack();
    }
}
