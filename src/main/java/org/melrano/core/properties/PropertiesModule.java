/*
 * Hands out the transport property manager interface by binding it to its injected implementation.
 */
package org.melrano.core.properties;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.properties.TransportPropertyManager;

@Module
public class PropertiesModule {

    /**
     * Scoped as a singleton, so all users share one instance.
     */
    @Provides @Singleton
    TransportPropertyManager provideTransportPropertyManager(
            TransportPropertyManagerImpl transportPropertyManager) {
        return transportPropertyManager;
    }
}
