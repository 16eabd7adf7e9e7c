/*
 * Binds the EventBus interface to one shared EventBusImpl for the whole injection graph.
 */
package org.melrano.core.event;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.event.EventBus;

@Module
public class EventModule {

    @Provides @Singleton
    EventBus provideEventBus() {
        return new EventBusImpl();
    }
}
