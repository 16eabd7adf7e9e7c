/*
 * Generated factory for the validator: get() resolves the validation manager, client helper,
 * metadata encoder and clock in that order and passes them to the module's getValidator, which
 * constructs the validator and registers it. Nothing is cached here, so each get() builds and
 * registers a new validator.
 */
package org.melrano.core.plugin.tor.auth;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.data.MetadataEncoder;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.system.Clock;

/**
 * Singleton scope is recorded only as metadata; creating the validator once depends on the caller
 * wrapping this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class OnionAuthModule_GetValidatorFactory implements Factory<OnionAuthValidator> {
  // Module instance whose getValidator method is called.
  private final OnionAuthModule module;

  // The validation manager is used only for registration; the validator itself receives the other
  // three dependencies.
  private final Provider<ValidationManager> validationManagerProvider;

  private final Provider<ClientHelper> clientHelperProvider;

  private final Provider<MetadataEncoder> metadataEncoderProvider;

  private final Provider<Clock> clockProvider;

  public OnionAuthModule_GetValidatorFactory(OnionAuthModule module,
      Provider<ValidationManager> validationManagerProvider,
      Provider<ClientHelper> clientHelperProvider,
      Provider<MetadataEncoder> metadataEncoderProvider, Provider<Clock> clockProvider) {
    this.module = module;
    this.validationManagerProvider = validationManagerProvider;
    this.clientHelperProvider = clientHelperProvider;
    this.metadataEncoderProvider = metadataEncoderProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public OnionAuthValidator get() {
    return getValidator(module, validationManagerProvider.get(), clientHelperProvider.get(), metadataEncoderProvider.get(), clockProvider.get());
  }

  public static OnionAuthModule_GetValidatorFactory create(OnionAuthModule module,
      Provider<ValidationManager> validationManagerProvider,
      Provider<ClientHelper> clientHelperProvider,
      Provider<MetadataEncoder> metadataEncoderProvider, Provider<Clock> clockProvider) {
    return new OnionAuthModule_GetValidatorFactory(module, validationManagerProvider, clientHelperProvider, metadataEncoderProvider, clockProvider);
  }

  public static OnionAuthValidator getValidator(OnionAuthModule instance,
      ValidationManager validationManager, ClientHelper clientHelper,
      MetadataEncoder metadataEncoder, Clock clock) {
    // Fails with NullPointerException if the module returns null; the module returns the validator
    // it has just built with new, so that result is never null.
    return Preconditions.checkNotNullFromProvides(instance.getValidator(validationManager, clientHelper, metadataEncoder, clock));
  }
}
