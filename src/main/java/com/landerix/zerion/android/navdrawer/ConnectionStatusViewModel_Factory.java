/*
 * Dagger factory for ConnectionStatusViewModel, with no scope and no qualifier. get() resolves all
 * four providers on each call, in constructor order, and builds a new view model. Each call
 * therefore yields a fresh instance, and that instance registers its own event bus listener and
 * tracker observers.
 */
package com.landerix.zerion.android.navdrawer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.network.NetworkManager;
import org.melrano.core.api.plugin.PluginManager;

@DaggerGenerated
@ScopeMetadata
@QualifierMetadata
public final class ConnectionStatusViewModel_Factory implements Factory<ConnectionStatusViewModel> {
  private final Provider<EventBus> eventBusProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Supplies the publish tracker, which is passed as the constructor's last argument.
   */
  private final Provider<TorPublishTracker> trackerProvider;

  public ConnectionStatusViewModel_Factory(Provider<EventBus> eventBusProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<TorPublishTracker> trackerProvider) {
    this.eventBusProvider = eventBusProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ConnectionStatusViewModel get() {
    return newInstance(eventBusProvider.get(), pluginManagerProvider.get(), networkManagerProvider.get(), trackerProvider.get());
  }

  public static ConnectionStatusViewModel_Factory create(
      Provider<EventBus> eventBusProvider, Provider<PluginManager> pluginManagerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<TorPublishTracker> trackerProvider) {
    return new ConnectionStatusViewModel_Factory(eventBusProvider, pluginManagerProvider, networkManagerProvider, trackerProvider);
  }

  /**
   * Static path for callers that already hold the dependencies. It reaches the package-private
   * constructor because it is in the same package.
   */
  public static ConnectionStatusViewModel newInstance(EventBus eventBus,
      PluginManager pluginManager, NetworkManager networkManager, TorPublishTracker publishTracker) {
    return new ConnectionStatusViewModel(eventBus, pluginManager, networkManager, publishTracker);
  }
}
