/*
 * Builds ContactConnectionDiagnosticsImpl objects for Dagger's Factory interface from one provider
 * per constructor argument. get() forwards eight providers unchanged, so the diagnostics object
 * looks up those dependencies only when it uses them, and resolves only the Clock before
 * construction. The static create() just stores a set of providers in a new factory, while
 * newInstance() calls the constructor directly with a concrete Clock.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.network.NetworkManager;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.plugin.tor.B4OnionRotation;
import org.melrano.core.plugin.tor.auth.OnionClientAuthManagerImpl;

/**
 * The scope metadata is empty, so no scope is recorded for this binding, and each get() call
 * builds a new diagnostics object.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ContactConnectionDiagnosticsImpl_Factory implements Factory<ContactConnectionDiagnosticsImpl> {
  // The provider fields follow the constructor's parameter order and are each set once in this
  // factory's constructor.
  private final Provider<ConnectionRegistry> connectionRegistryProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  private final Provider<ContactManager> contactManagerProvider;

  private final Provider<TransportPropertyManager> transportPropertyManagerProvider;

  private final Provider<ZtpPollerFactory> pollerFactoryProvider;

  private final Provider<B4OnionRotation> rotationProvider;

  private final Provider<OnionClientAuthManagerImpl> onionClientAuthProvider;

  // This is the only provider that get() resolves before construction, because the diagnostics
  // constructor takes a Clock rather than a Provider<Clock>.
  private final Provider<Clock> clockProvider;

  public ContactConnectionDiagnosticsImpl_Factory(
      Provider<ConnectionRegistry> connectionRegistryProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<TransportPropertyManager> transportPropertyManagerProvider,
      Provider<ZtpPollerFactory> pollerFactoryProvider,
      Provider<B4OnionRotation> rotationProvider,
      Provider<OnionClientAuthManagerImpl> onionClientAuthProvider,
      Provider<Clock> clockProvider) {
    this.connectionRegistryProvider = connectionRegistryProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.contactManagerProvider = contactManagerProvider;
    this.transportPropertyManagerProvider = transportPropertyManagerProvider;
    this.pollerFactoryProvider = pollerFactoryProvider;
    this.rotationProvider = rotationProvider;
    this.onionClientAuthProvider = onionClientAuthProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public ContactConnectionDiagnosticsImpl get() {
    // The managers, poller factory, rotation and client auth are looked up only when the
    // diagnostics object calls get() on them. clockProvider.get() runs once here, so the Clock is
    // fixed for the whole life of the instance.
    return newInstance(connectionRegistryProvider, pluginManagerProvider, networkManagerProvider, contactManagerProvider, transportPropertyManagerProvider, pollerFactoryProvider, rotationProvider, onionClientAuthProvider, clockProvider.get());
  }

  // This only stores the providers, and nothing is resolved until get() is called on the returned
  // factory.
  public static ContactConnectionDiagnosticsImpl_Factory create(
      Provider<ConnectionRegistry> connectionRegistryProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<TransportPropertyManager> transportPropertyManagerProvider,
      Provider<ZtpPollerFactory> pollerFactoryProvider,
      Provider<B4OnionRotation> rotationProvider,
      Provider<OnionClientAuthManagerImpl> onionClientAuthProvider,
      Provider<Clock> clockProvider) {
    return new ContactConnectionDiagnosticsImpl_Factory(connectionRegistryProvider, pluginManagerProvider, networkManagerProvider, contactManagerProvider, transportPropertyManagerProvider, pollerFactoryProvider, rotationProvider, onionClientAuthProvider, clockProvider);
  }

  // The Clock is taken as a value rather than a provider, mirroring the constructor, so the object
  // can be built without a Provider for the clock.
  public static ContactConnectionDiagnosticsImpl newInstance(
      Provider<ConnectionRegistry> connectionRegistryProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<TransportPropertyManager> transportPropertyManagerProvider,
      Provider<ZtpPollerFactory> pollerFactoryProvider,
      Provider<B4OnionRotation> rotationProvider,
      Provider<OnionClientAuthManagerImpl> onionClientAuthProvider, Clock clock) {
    return new ContactConnectionDiagnosticsImpl(connectionRegistryProvider, pluginManagerProvider, networkManagerProvider, contactManagerProvider, transportPropertyManagerProvider, pollerFactoryProvider, rotationProvider, onionClientAuthProvider, clock);
  }
}
