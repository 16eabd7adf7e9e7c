/*
 * Builds UpdateChecker instances for Dagger: the constructor stores six providers, and each get()
 * resolves the application, event bus, plugin manager, socket factory and executor, then passes
 * them with the still-unresolved SharedPreferences provider to newInstance, which calls the
 * UpdateChecker constructor.
 */
package com.landerix.zerion.android.update;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.Executor;

import javax.inject.Provider;
import javax.net.SocketFactory;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.plugin.PluginManager;

/**
 * These annotations are only metadata; get() keeps no cached instance, so every call builds a new
 * UpdateChecker, and any one-instance reuse has to come from whatever wraps this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "org.melrano.core.api.lifecycle.IoExecutor",
    "com.landerix.zerion.android.AppModule.SecurePrefs"
})
@DaggerGenerated
public final class UpdateChecker_Factory implements Factory<UpdateChecker> {
  private final Provider<Application> appProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<SocketFactory> torSocketsProvider;

  private final Provider<Executor> ioExecutorProvider;

  private final Provider<SharedPreferences> prefsProvider;

  public UpdateChecker_Factory(Provider<Application> appProvider,
      Provider<EventBus> eventBusProvider, Provider<PluginManager> pluginManagerProvider,
      Provider<SocketFactory> torSocketsProvider, Provider<Executor> ioExecutorProvider,
      Provider<SharedPreferences> prefsProvider) {
    this.appProvider = appProvider;
    this.eventBusProvider = eventBusProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.torSocketsProvider = torSocketsProvider;
    this.ioExecutorProvider = ioExecutorProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public UpdateChecker get() {
    // prefsProvider is passed on as is, so SharedPreferences is fetched only when UpdateChecker
    // calls get() on it, while the other five dependencies are resolved here on every call.
    return newInstance(appProvider.get(), eventBusProvider.get(), pluginManagerProvider.get(), torSocketsProvider.get(), ioExecutorProvider.get(), prefsProvider);
  }

  public static UpdateChecker_Factory create(Provider<Application> appProvider,
      Provider<EventBus> eventBusProvider, Provider<PluginManager> pluginManagerProvider,
      Provider<SocketFactory> torSocketsProvider, Provider<Executor> ioExecutorProvider,
      Provider<SharedPreferences> prefsProvider) {
    return new UpdateChecker_Factory(appProvider, eventBusProvider, pluginManagerProvider, torSocketsProvider, ioExecutorProvider, prefsProvider);
  }

  // Builds an UpdateChecker from dependencies that are already resolved, except for the
  // preferences provider.
  public static UpdateChecker newInstance(Application app, EventBus eventBus,
      PluginManager pluginManager, SocketFactory torSockets, Executor ioExecutor,
      Provider<SharedPreferences> prefs) {
    return new UpdateChecker(app, eventBus, pluginManager, torSockets, ioExecutor, prefs);
  }
}
