/*
 * Supplies the SocksIsolationSecret binding by forwarding each get() to the module's
 * provideSocksIsolationSecret method and rejecting a null result from it.
 */
package org.melrano.core.socks;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SocksModule_ProvideSocksIsolationSecretFactory implements Factory<SocksIsolationSecret> {
  private final SocksModule module;

  @Override
  public SocksIsolationSecret get() {
    return provideSocksIsolationSecret(module);
  }

  public SocksModule_ProvideSocksIsolationSecretFactory(SocksModule module) {
    this.module = module;
  }

  public static SocksModule_ProvideSocksIsolationSecretFactory create(SocksModule module) {
    return new SocksModule_ProvideSocksIsolationSecretFactory(module);
  }

  public static SocksIsolationSecret provideSocksIsolationSecret(SocksModule instance) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing secret fails
    // here rather than reaching the code that uses it.
    return Preconditions.checkNotNullFromProvides(instance.provideSocksIsolationSecret());
  }
}
