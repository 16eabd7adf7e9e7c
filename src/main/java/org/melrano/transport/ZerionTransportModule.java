package org.melrano.transport;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.connection.ContactConnectionDiagnostics;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.plugin.tor.B4OnionRotation;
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

    /** The diagnostics and the rotation follow the contacts' connections through the events. */
    @Provides @Singleton
    ContactConnectionDiagnostics provideContactConnectionDiagnostics(EventBus eventBus,
            ContactConnectionDiagnosticsImpl diagnostics, B4OnionRotation rotation) {
        // Runs once, as the binding is a singleton. Neither listener gets events until something
        // first asks for the diagnostics.
        eventBus.addListener(diagnostics);
        eventBus.addListener(rotation);
        return diagnostics;
    }
}
