/*
 * Builds OnionClientAuthManagerImpl instances for dependency injection from twelve providers,
 * which are passed to the constructor or to create. Each get() resolves eleven of the providers
 * and passes those results to newInstance, together with the transport property provider left
 * unresolved; newInstance then calls the manager's constructor. Callers that already hold the
 * dependencies can call newInstance directly and skip the providers. The factory keeps no manager
 * of its own, so it does not enforce the singleton scope recorded in its metadata.
 */
package org.melrano.core.plugin.tor.auth;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.Optional;
import java.util.concurrent.Executor;

import javax.inject.Provider;

import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.data.MetadataParser;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

/**
 * The metadata records the singleton scope and the IoExecutor qualifier that apply to this
 * binding; the methods below do not read it.
 */
@DaggerGenerated
@QualifierMetadata("org.melrano.core.api.lifecycle.IoExecutor")
@ScopeMetadata("javax.inject.Singleton")
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "deprecation"
})
public final class OnionClientAuthManagerImpl_Factory implements Factory<OnionClientAuthManagerImpl> {
  private final Provider<DatabaseComponent> dbProvider;

  private final Provider<ClientHelper> clientHelperProvider;

  private final Provider<ContactGroupFactory> contactGroupFactoryProvider;

  private final Provider<MetadataParser> metadataParserProvider;

  private final Provider<OnionAuthStore> storeProvider;

  private final Provider<CryptoComponent> cryptoProvider;

  // Unlike the other providers, this one is never resolved here: the Provider object itself goes
  // to the manager, so fetching the property manager is left to the manager.
  private final Provider<TransportPropertyManager> transportPropertyManagerProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Clock> clockProvider;

  // Supplies the Executor dependency, the one the IoExecutor qualifier in the class metadata
  // applies to.
  private final Provider<Executor> ioExecutorProvider;

  private final Provider<TaskScheduler> schedulerProvider;

  // The Optional is passed through unchanged, so an empty Optional reaches the manager as is and
  // is not treated as an error.
  private final Provider<Optional<OnionAuthDebugHooks>> hooksProvider;

  @Override
  public OnionClientAuthManagerImpl get() {
    // Every call queries each provider again, and the argument order must match newInstance's
    // parameters exactly, because several neighbouring parameters would be easy to swap.
    return newInstance(dbProvider.get(), clientHelperProvider.get(), contactGroupFactoryProvider.get(), metadataParserProvider.get(), storeProvider.get(), cryptoProvider.get(), transportPropertyManagerProvider, eventBusProvider.get(), clockProvider.get(), ioExecutorProvider.get(), schedulerProvider.get(), hooksProvider.get());
  }

  public OnionClientAuthManagerImpl_Factory(Provider<DatabaseComponent> dbProvider,
      Provider<ClientHelper> clientHelperProvider,
      Provider<ContactGroupFactory> contactGroupFactoryProvider,
      Provider<MetadataParser> metadataParserProvider, Provider<OnionAuthStore> storeProvider,
      Provider<CryptoComponent> cryptoProvider,
      Provider<TransportPropertyManager> transportPropertyManagerProvider,
      Provider<EventBus> eventBusProvider, Provider<Clock> clockProvider,
      Provider<Executor> ioExecutorProvider, Provider<TaskScheduler> schedulerProvider,
      Provider<Optional<OnionAuthDebugHooks>> hooksProvider) {
    this.dbProvider = dbProvider;
    this.clientHelperProvider = clientHelperProvider;
    this.contactGroupFactoryProvider = contactGroupFactoryProvider;
    this.metadataParserProvider = metadataParserProvider;
    this.storeProvider = storeProvider;
    this.cryptoProvider = cryptoProvider;
    this.transportPropertyManagerProvider = transportPropertyManagerProvider;
    this.eventBusProvider = eventBusProvider;
    this.clockProvider = clockProvider;
    this.ioExecutorProvider = ioExecutorProvider;
    this.schedulerProvider = schedulerProvider;
    this.hooksProvider = hooksProvider;
  }

  // Static entry point that does the same as the constructor; wiring code uses it to obtain the
  // factory.
  public static OnionClientAuthManagerImpl_Factory create(Provider<DatabaseComponent> dbProvider,
      Provider<ClientHelper> clientHelperProvider,
      Provider<ContactGroupFactory> contactGroupFactoryProvider,
      Provider<MetadataParser> metadataParserProvider, Provider<OnionAuthStore> storeProvider,
      Provider<CryptoComponent> cryptoProvider,
      Provider<TransportPropertyManager> transportPropertyManagerProvider,
      Provider<EventBus> eventBusProvider, Provider<Clock> clockProvider,
      Provider<Executor> ioExecutorProvider, Provider<TaskScheduler> schedulerProvider,
      Provider<Optional<OnionAuthDebugHooks>> hooksProvider) {
    return new OnionClientAuthManagerImpl_Factory(dbProvider, clientHelperProvider, contactGroupFactoryProvider, metadataParserProvider, storeProvider, cryptoProvider, transportPropertyManagerProvider, eventBusProvider, clockProvider, ioExecutorProvider, schedulerProvider, hooksProvider);
  }

  // Takes already resolved dependencies apart from the transport property manager, which stays a
  // Provider, and constructs the manager with arguments in the same order.
  public static OnionClientAuthManagerImpl newInstance(DatabaseComponent db,
      ClientHelper clientHelper, ContactGroupFactory contactGroupFactory,
      MetadataParser metadataParser, OnionAuthStore store, CryptoComponent crypto,
      Provider<TransportPropertyManager> transportPropertyManagerProvider, EventBus eventBus,
      Clock clock, Executor ioExecutor, TaskScheduler scheduler,
      Optional<OnionAuthDebugHooks> hooks) {
    return new OnionClientAuthManagerImpl(db, clientHelper, contactGroupFactory, metadataParser, store, crypto, transportPropertyManagerProvider, eventBus, clock, ioExecutor, scheduler, hooks);
  }
}
