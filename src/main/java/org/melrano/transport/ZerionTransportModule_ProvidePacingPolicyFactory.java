/*
 * Supplies the singleton-scoped ZppPacingPolicy binding by calling
 * ZerionTransportModule.providePacingPolicy. That method takes no dependencies, so the module
 * instance is the only state held.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.melrano.sync.ZppPacingPolicy;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ZerionTransportModule_ProvidePacingPolicyFactory implements Factory<ZppPacingPolicy> {
  private final ZerionTransportModule module;

  public ZerionTransportModule_ProvidePacingPolicyFactory(ZerionTransportModule module) {
    this.module = module;
  }

  @Override
  public ZppPacingPolicy get() {
    // Calls the module on every get(). Caching for the singleton scope happens outside this class.
    return providePacingPolicy(module);
  }

  public static ZerionTransportModule_ProvidePacingPolicyFactory create(
      ZerionTransportModule module) {
    return new ZerionTransportModule_ProvidePacingPolicyFactory(module);
  }

  public static ZppPacingPolicy providePacingPolicy(ZerionTransportModule instance) {
    // A null from providePacingPolicy is rejected here with a NullPointerException instead of
    // being injected.
    return Preconditions.checkNotNullFromProvides(instance.providePacingPolicy());
  }
}
