/*
 * Dagger factory for HelperTransportsViewModel, whose executor argument carries the
 * DatabaseExecutor qualifier. get() resolves all four providers on each call and constructs a new
 * view model. That view model reads the pending prompt and registers on the event bus in its
 * constructor.
 */
package com.landerix.zerion.android.navdrawer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.transport.TorBridgeConfigurator;

@DaggerGenerated
@ScopeMetadata
@QualifierMetadata("org.melrano.core.api.db.DatabaseExecutor")
public final class HelperTransportsViewModel_Factory implements Factory<HelperTransportsViewModel> {
  private final Provider<EventBus> eventBusProvider;

  private final Provider<SettingsManager> settingsManagerProvider;

  /**
   * Must supply the database executor, because the view model runs its settings merge on this
   * executor.
   */
  private final Provider<Executor> dbExecutorProvider;

  private final Provider<TorBridgeConfigurator> bridgeConfiguratorProvider;

  public HelperTransportsViewModel_Factory(Provider<EventBus> eventBusProvider,
      Provider<SettingsManager> settingsManagerProvider, Provider<Executor> dbExecutorProvider,
      Provider<TorBridgeConfigurator> bridgeConfiguratorProvider) {
    this.eventBusProvider = eventBusProvider;
    this.settingsManagerProvider = settingsManagerProvider;
    this.dbExecutorProvider = dbExecutorProvider;
    this.bridgeConfiguratorProvider = bridgeConfiguratorProvider;
  }

  @Override
  public HelperTransportsViewModel get() {
    // Providers are resolved in constructor order: event bus, settings manager, executor, then
    // configurator.
    return newInstance(eventBusProvider.get(), settingsManagerProvider.get(), dbExecutorProvider.get(), bridgeConfiguratorProvider.get());
  }

  public static HelperTransportsViewModel_Factory create(Provider<EventBus> eventBusProvider,
      Provider<SettingsManager> settingsManagerProvider, Provider<Executor> dbExecutorProvider,
      Provider<TorBridgeConfigurator> bridgeConfiguratorProvider) {
    return new HelperTransportsViewModel_Factory(eventBusProvider, settingsManagerProvider, dbExecutorProvider, bridgeConfiguratorProvider);
  }

  /**
   * Static path for callers that already hold the dependencies. It does the same construction as
   * get().
   */
  public static HelperTransportsViewModel newInstance(EventBus eventBus,
      SettingsManager settingsManager, Executor executor, TorBridgeConfigurator bridgeConfigurator) {
    return new HelperTransportsViewModel(eventBus, settingsManager, executor, bridgeConfigurator);
  }
}
