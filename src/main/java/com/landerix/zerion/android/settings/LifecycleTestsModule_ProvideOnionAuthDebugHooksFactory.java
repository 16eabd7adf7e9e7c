/*
 * Adapts LifecycleTestsModule's provider method to Dagger's Factory interface. get delegates to
 * the static provideOnionAuthDebugHooks, which calls the module method and rejects a null result
 * through Preconditions. The empty scope and qualifier metadata mean the binding is unscoped and
 * unqualified.
 */
package com.landerix.zerion.android.settings;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.melrano.core.plugin.tor.auth.OnionAuthDebugHooks;

@QualifierMetadata
@ScopeMetadata
@DaggerGenerated
public final class LifecycleTestsModule_ProvideOnionAuthDebugHooksFactory implements Factory<OnionAuthDebugHooks> {
  private final LifecycleTestsModule module;

  public LifecycleTestsModule_ProvideOnionAuthDebugHooksFactory(LifecycleTestsModule module) {
    this.module = module;
  }

  @Override
  public OnionAuthDebugHooks get() {
    return provideOnionAuthDebugHooks(module);
  }

  public static LifecycleTestsModule_ProvideOnionAuthDebugHooksFactory create(
      LifecycleTestsModule module) {
    return new LifecycleTestsModule_ProvideOnionAuthDebugHooksFactory(module);
  }

  public static OnionAuthDebugHooks provideOnionAuthDebugHooks(LifecycleTestsModule instance) {
    // If the module method returns null, this throws here instead of passing the null on to the
    // injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideOnionAuthDebugHooks());
  }
}
