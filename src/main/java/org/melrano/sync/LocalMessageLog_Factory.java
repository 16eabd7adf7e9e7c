/*
 * Supplies LocalMessageLog instances to Dagger: get() takes an EventBus from the stored provider
 * and hands it to newInstance, which calls the constructor directly.
 */
package org.melrano.sync;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.event.EventBus;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class LocalMessageLog_Factory implements Factory<LocalMessageLog> {
  private final Provider<EventBus> eventBusProvider;

  public LocalMessageLog_Factory(Provider<EventBus> eventBusProvider) {
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public LocalMessageLog get() {
    // Each call asks the provider for an EventBus again and builds a new LocalMessageLog, because
    // this factory keeps no instance of its own.
    return newInstance(eventBusProvider.get());
  }

  public static LocalMessageLog_Factory create(Provider<EventBus> eventBusProvider) {
    return new LocalMessageLog_Factory(eventBusProvider);
  }

  public static LocalMessageLog newInstance(EventBus eventBus) {
    return new LocalMessageLog(eventBus);
  }
}
