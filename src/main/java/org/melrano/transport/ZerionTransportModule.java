package org.melrano.transport;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.sync.ZppPacingPolicy;

@Module
public class ZerionTransportModule {

    @Provides @Singleton
    ZppPacingPolicy providePacingPolicy() {
        return new ZppPacingPolicy();
    }

    /** One watch, so the Tor plugin and its listener share it. */
    @Provides @Singleton
    TorProcessWatch provideTorProcessWatch() {
        return new TorProcessWatch();
    }
}
