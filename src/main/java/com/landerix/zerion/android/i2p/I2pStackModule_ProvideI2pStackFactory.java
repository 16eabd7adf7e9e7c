/*
 * Dagger factory that gets the I2P stack from the module instance it holds. Both get() and the
 * static provideI2pStack call the module's provider method on every call. A null result makes
 * checkNotNullFromProvides throw instead of injecting null.
 */
package com.landerix.zerion.android.i2p;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.melrano.transport.i2p.I2pStack;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class I2pStackModule_ProvideI2pStackFactory implements Factory<I2pStack> {
  private final I2pStackModule module;

  public I2pStackModule_ProvideI2pStackFactory(I2pStackModule module) {
    this.module = module;
  }

  @Override
  public I2pStack get() {
    return provideI2pStack(module);
  }

  public static I2pStackModule_ProvideI2pStackFactory create(I2pStackModule module) {
    return new I2pStackModule_ProvideI2pStackFactory(module);
  }

  /**
   * Static, so a component can call it with a module directly and needs no factory.
   */
  public static I2pStack provideI2pStack(I2pStackModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideI2pStack());
  }
}
