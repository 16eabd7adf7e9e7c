/*
 * Builds BridgeListStore instances for dependency injection. It holds one provider for each of the
 * four constructor dependencies, and get() resolves all four and hands them to newInstance.
 * create() and the constructor only store the providers.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.system.Clock;
import org.melrano.tor.BridgeListKeys;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class BridgeListStore_Factory implements Factory<BridgeListStore> {
  private final Provider<SettingsManager> settingsManagerProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<BridgeListKeys> keysProvider;

  private final Provider<BridgeHealth.Owner> ownerProvider;

  /**
   * The providers are stored without being called, so no dependency is resolved until get() runs.
   */
  public BridgeListStore_Factory(Provider<SettingsManager> settingsManagerProvider,
      Provider<Clock> clockProvider, Provider<BridgeListKeys> keysProvider,
      Provider<BridgeHealth.Owner> ownerProvider) {
    this.settingsManagerProvider = settingsManagerProvider;
    this.clockProvider = clockProvider;
    this.keysProvider = keysProvider;
    this.ownerProvider = ownerProvider;
  }

  @Override
  public BridgeListStore get() {
    // Each call resolves every provider afresh and constructs a new store. Nothing in this class
    // caches the result, so repeated calls return distinct instances.
    return newInstance(settingsManagerProvider.get(), clockProvider.get(), keysProvider.get(), ownerProvider.get());
  }

  public static BridgeListStore_Factory create(Provider<SettingsManager> settingsManagerProvider,
      Provider<Clock> clockProvider, Provider<BridgeListKeys> keysProvider,
      Provider<BridgeHealth.Owner> ownerProvider) {
    return new BridgeListStore_Factory(settingsManagerProvider, clockProvider, keysProvider, ownerProvider);
  }

  /**
   * Arguments go to the constructor in the same order as its parameters.
   */
  public static BridgeListStore newInstance(SettingsManager settingsManager, Clock clock,
      BridgeListKeys keys, BridgeHealth.Owner owner) {
    return new BridgeListStore(settingsManager, clock, keys, owner);
  }
}
