/*
 * Builds TorPrivacyConfiguratorImpl for Dagger from three providers: a Tor directory File, a SOCKS
 * path File and a TorControlSocketFactory. Each get() call asks every provider for a value and
 * passes the values to newInstance, which calls the constructor directly. No scope is declared, so
 * nothing here caches the result.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.io.File;

import javax.inject.Provider;

/**
 * Both File dependencies have the same type and are told apart only by these two qualifiers.
 * Swapping the constructor's argument order would silently hand the SOCKS path in as the Tor
 * directory.
 */
@ScopeMetadata
@QualifierMetadata({
  "org.melrano.core.api.plugin.TorDirectory",
  "org.melrano.core.api.plugin.TorSocksPath"
})
@DaggerGenerated
public final class TorPrivacyConfiguratorImpl_Factory implements Factory<TorPrivacyConfiguratorImpl> {
  private final Provider<File> torDirectoryProvider;

  private final Provider<File> socksPathProvider;

  private final Provider<TorControlSocketFactory> controlSocketsProvider;

  public TorPrivacyConfiguratorImpl_Factory(Provider<File> torDirectoryProvider,
      Provider<File> socksPathProvider, Provider<TorControlSocketFactory> controlSocketsProvider) {
    this.torDirectoryProvider = torDirectoryProvider;
    this.socksPathProvider = socksPathProvider;
    this.controlSocketsProvider = controlSocketsProvider;
  }

  @Override
  public TorPrivacyConfiguratorImpl get() {
    return newInstance(torDirectoryProvider.get(), socksPathProvider.get(), controlSocketsProvider.get());
  }

  public static TorPrivacyConfiguratorImpl_Factory create(
      Provider<File> torDirectoryProvider, Provider<File> socksPathProvider,
      Provider<TorControlSocketFactory> controlSocketsProvider) {
    return new TorPrivacyConfiguratorImpl_Factory(torDirectoryProvider, socksPathProvider, controlSocketsProvider);
  }

  public static TorPrivacyConfiguratorImpl newInstance(File torDirectory, File socksPath,
      TorControlSocketFactory controlSockets) {
    return new TorPrivacyConfiguratorImpl(torDirectory, socksPath, controlSockets);
  }
}
