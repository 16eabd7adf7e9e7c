/*
 * Builds BridgeListUpdater for Dagger from seven providers, passing them to the public injected
 * constructor in its parameter order. get resolves every provider on each call and creates a new
 * updater. That constructor registers the updater with the event bus, so each extra get call adds
 * another listener. The Singleton scope metadata leaves any caching to the component.
 */
package com.landerix.zerion.android.update;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.Executor;

import javax.inject.Provider;
import javax.net.SocketFactory;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.transport.BridgeListStore;

/**
 * The IoExecutor qualifier marks which Executor binding feeds ioExecutorProvider. The other six
 * providers are unqualified.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("org.melrano.core.api.lifecycle.IoExecutor")
@DaggerGenerated
public final class BridgeListUpdater_Factory implements Factory<BridgeListUpdater> {
  private final Provider<Application> appProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  /**
   * The updater's constructor passes this socket factory to BridgeSource.create, so bridge fetches
   * use these sockets.
   */
  private final Provider<SocketFactory> torSocketsProvider;

  private final Provider<Executor> ioExecutorProvider;

  private final Provider<TaskScheduler> schedulerProvider;

  private final Provider<BridgeListStore> storeProvider;

  public BridgeListUpdater_Factory(Provider<Application> appProvider,
      Provider<EventBus> eventBusProvider, Provider<PluginManager> pluginManagerProvider,
      Provider<SocketFactory> torSocketsProvider, Provider<Executor> ioExecutorProvider,
      Provider<TaskScheduler> schedulerProvider, Provider<BridgeListStore> storeProvider) {
    this.appProvider = appProvider;
    this.eventBusProvider = eventBusProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.torSocketsProvider = torSocketsProvider;
    this.ioExecutorProvider = ioExecutorProvider;
    this.schedulerProvider = schedulerProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public BridgeListUpdater get() {
    // Each call resolves all seven providers once, in constructor order, and returns a new updater
    // rather than a cached one.
    return newInstance(appProvider.get(), eventBusProvider.get(), pluginManagerProvider.get(), torSocketsProvider.get(), ioExecutorProvider.get(), schedulerProvider.get(), storeProvider.get());
  }

  public static BridgeListUpdater_Factory create(Provider<Application> appProvider,
      Provider<EventBus> eventBusProvider, Provider<PluginManager> pluginManagerProvider,
      Provider<SocketFactory> torSocketsProvider, Provider<Executor> ioExecutorProvider,
      Provider<TaskScheduler> schedulerProvider, Provider<BridgeListStore> storeProvider) {
    return new BridgeListUpdater_Factory(appProvider, eventBusProvider, pluginManagerProvider, torSocketsProvider, ioExecutorProvider, schedulerProvider, storeProvider);
  }

  /**
   * Goes through the injected constructor, which fixes the system clock, the SecureRandom jitter
   * and the installed version. The package-private constructor that takes those values cannot be
   * reached from here.
   */
  public static BridgeListUpdater newInstance(Application app, EventBus eventBus,
      PluginManager pluginManager, SocketFactory torSockets, Executor ioExecutor,
      TaskScheduler scheduler, BridgeListStore store) {
    return new BridgeListUpdater(app, eventBus, pluginManager, torSockets, ioExecutor, scheduler, store);
  }
}
