/*
 * Builds RootEvolutionManager objects for Dagger: the four providers are stored at construction,
 * and each get() call pulls one value from each and hands them, in constructor order, to
 * newInstance.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.pcs.MlKemProvider;

/**
 * The Singleton scope is only recorded as metadata here; get() builds a new manager on every call,
 * so any single-instance reuse must come from whatever wraps this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class RootEvolutionManager_Factory implements Factory<RootEvolutionManager> {
  private final Provider<RootKeyStore> storeProvider;

  private final Provider<CryptoComponent> cryptoProvider;

  private final Provider<MlKemProvider> mlKemProvider;

  private final Provider<ContactIdentityExchange> identityProvider;

  public RootEvolutionManager_Factory(Provider<RootKeyStore> storeProvider,
      Provider<CryptoComponent> cryptoProvider, Provider<MlKemProvider> mlKemProvider,
      Provider<ContactIdentityExchange> identityProvider) {
    this.storeProvider = storeProvider;
    this.cryptoProvider = cryptoProvider;
    this.mlKemProvider = mlKemProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public RootEvolutionManager get() {
    // Providers are resolved here rather than in the constructor, so no dependency is created
    // until a manager is requested.
    return newInstance(storeProvider.get(), cryptoProvider.get(), mlKemProvider.get(), identityProvider.get());
  }

  public static RootEvolutionManager_Factory create(Provider<RootKeyStore> storeProvider,
      Provider<CryptoComponent> cryptoProvider, Provider<MlKemProvider> mlKemProvider,
      Provider<ContactIdentityExchange> identityProvider) {
    return new RootEvolutionManager_Factory(storeProvider, cryptoProvider, mlKemProvider, identityProvider);
  }

  /**
   * Lets callers that already hold all four dependencies build a manager without going through
   * providers.
   */
  public static RootEvolutionManager newInstance(RootKeyStore store, CryptoComponent crypto,
      MlKemProvider mlKem, ContactIdentityExchange identityExchange) {
    return new RootEvolutionManager(store, crypto, mlKem, identityExchange);
  }
}
