/*
 * Generated injector that fills the two fields of OnionAuthModule.EagerSingletons from providers;
 * injectMembers resolves the validator, then the manager, and resolving them is what runs the
 * module's registering provider methods.
 */
package org.melrano.core.plugin.tor.auth;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import org.melrano.core.api.plugin.OnionClientAuthManager;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class OnionAuthModule_EagerSingletons_MembersInjector implements MembersInjector<OnionAuthModule.EagerSingletons> {
  private final Provider<OnionAuthValidator> onionAuthValidatorProvider;

  private final Provider<OnionClientAuthManager> onionClientAuthManagerProvider;

  public OnionAuthModule_EagerSingletons_MembersInjector(
      Provider<OnionAuthValidator> onionAuthValidatorProvider,
      Provider<OnionClientAuthManager> onionClientAuthManagerProvider) {
    this.onionAuthValidatorProvider = onionAuthValidatorProvider;
    this.onionClientAuthManagerProvider = onionClientAuthManagerProvider;
  }

  public static MembersInjector<OnionAuthModule.EagerSingletons> create(
      Provider<OnionAuthValidator> onionAuthValidatorProvider,
      Provider<OnionClientAuthManager> onionClientAuthManagerProvider) {
    return new OnionAuthModule_EagerSingletons_MembersInjector(onionAuthValidatorProvider, onionClientAuthManagerProvider);
  }

  @Override
  public void injectMembers(OnionAuthModule.EagerSingletons instance) {
    // The validator is fetched before the manager; each get() may run the matching provides method
    // and its registrations, so this call order fixes the order in which those registrations
    // happen.
    injectOnionAuthValidator(instance, onionAuthValidatorProvider.get());
    injectOnionClientAuthManager(instance, onionClientAuthManagerProvider.get());
  }

  @InjectedFieldSignature("org.melrano.core.plugin.tor.auth.OnionAuthModule.EagerSingletons.onionAuthValidator")
  public static void injectOnionAuthValidator(OnionAuthModule.EagerSingletons instance,
      Object onionAuthValidator) {
    // The parameter is typed Object, so this cast throws ClassCastException if anything other than
    // an OnionAuthValidator is passed.
    instance.onionAuthValidator = (OnionAuthValidator) onionAuthValidator;
  }

  @InjectedFieldSignature("org.melrano.core.plugin.tor.auth.OnionAuthModule.EagerSingletons.onionClientAuthManager")
  public static void injectOnionClientAuthManager(OnionAuthModule.EagerSingletons instance,
      OnionClientAuthManager onionClientAuthManager) {
    // Plain field write; the method is static, so it can be called without an injector instance.
    instance.onionClientAuthManager = onionClientAuthManager;
  }
}
