/*
 * Builds TorPublishTracker objects for Dagger injection: the three providers are stored when the
 * factory is made and are resolved only when get() runs, and their values then pass through
 * newInstance to the tracker's constructor.
 */
package com.landerix.zerion.android.navdrawer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.plugin.PluginManager;

/**
 * The singleton scope is recorded only as metadata; this factory keeps no instance of its own.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TorPublishTracker_Factory implements Factory<TorPublishTracker> {
  private final Provider<EventBus> eventBusProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<ConnectionRegistry> connectionRegistryProvider;

  public TorPublishTracker_Factory(Provider<EventBus> eventBusProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<ConnectionRegistry> connectionRegistryProvider) {
    this.eventBusProvider = eventBusProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.connectionRegistryProvider = connectionRegistryProvider;
  }

  @Override
  public TorPublishTracker get() {
    // Each call asks all three providers again and constructs a new tracker.
    return newInstance(eventBusProvider.get(), pluginManagerProvider.get(), connectionRegistryProvider.get());
  }

  public static TorPublishTracker_Factory create(Provider<EventBus> eventBusProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<ConnectionRegistry> connectionRegistryProvider) {
    return new TorPublishTracker_Factory(eventBusProvider, pluginManagerProvider, connectionRegistryProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build a tracker without any providers.
   */
  public static TorPublishTracker newInstance(EventBus eventBus, PluginManager pluginManager,
      ConnectionRegistry connectionRegistry) {
    return new TorPublishTracker(eventBus, pluginManager, connectionRegistry);
  }
}
