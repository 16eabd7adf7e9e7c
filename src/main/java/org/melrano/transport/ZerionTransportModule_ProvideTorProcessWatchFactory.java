/*
 * Supplies the singleton-scoped TorProcessWatch binding by calling
 * ZerionTransportModule.provideTorProcessWatch, which takes no further dependencies. Both get()
 * and the static method route through that one module call.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ZerionTransportModule_ProvideTorProcessWatchFactory implements Factory<TorProcessWatch> {
  private final ZerionTransportModule module;

  public ZerionTransportModule_ProvideTorProcessWatchFactory(ZerionTransportModule module) {
    this.module = module;
  }

  @Override
  public TorProcessWatch get() {
    return provideTorProcessWatch(module);
  }

  public static ZerionTransportModule_ProvideTorProcessWatchFactory create(
      ZerionTransportModule module) {
    return new ZerionTransportModule_ProvideTorProcessWatchFactory(module);
  }

  public static TorProcessWatch provideTorProcessWatch(ZerionTransportModule instance) {
    // A null returned by the module becomes a NullPointerException here, so this path never
    // injects a null TorProcessWatch.
    return Preconditions.checkNotNullFromProvides(instance.provideTorProcessWatch());
  }
}
