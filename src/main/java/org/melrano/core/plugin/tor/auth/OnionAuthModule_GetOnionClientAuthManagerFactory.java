/*
 * Generated factory that resolves the six dependencies of
 * OnionAuthModule.getOnionClientAuthManager from providers and calls that method on the stored
 * module instance. get() does the resolving, the static getOnionClientAuthManager makes the call
 * and the null check, and create is a static constructor. The factory keeps no result, so every
 * get() reruns the module method with all its registrations.
 */
package org.melrano.core.plugin.tor.auth;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.OnionClientAuthManager;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.versioning.ClientVersioningManager;

/**
 * Records the singleton scope as metadata only; reuse of one instance has to come from whatever
 * wraps this factory, since get() itself never caches.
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
public final class OnionAuthModule_GetOnionClientAuthManagerFactory implements Factory<OnionClientAuthManager> {
  // Module instance whose provides method is invoked; it is needed because that method is an
  // instance method.
  private final OnionAuthModule module;

  private final Provider<LifecycleManager> lifecycleManagerProvider;

  private final Provider<ValidationManager> validationManagerProvider;

  private final Provider<ContactManager> contactManagerProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<ClientVersioningManager> clientVersioningManagerProvider;

  // Supplies the concrete Impl that the module registers and then returns as the interface type.
  private final Provider<OnionClientAuthManagerImpl> managerProvider;

  public OnionAuthModule_GetOnionClientAuthManagerFactory(OnionAuthModule module,
      Provider<LifecycleManager> lifecycleManagerProvider,
      Provider<ValidationManager> validationManagerProvider,
      Provider<ContactManager> contactManagerProvider, Provider<EventBus> eventBusProvider,
      Provider<ClientVersioningManager> clientVersioningManagerProvider,
      Provider<OnionClientAuthManagerImpl> managerProvider) {
    this.module = module;
    this.lifecycleManagerProvider = lifecycleManagerProvider;
    this.validationManagerProvider = validationManagerProvider;
    this.contactManagerProvider = contactManagerProvider;
    this.eventBusProvider = eventBusProvider;
    this.clientVersioningManagerProvider = clientVersioningManagerProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public OnionClientAuthManager get() {
    // Java evaluates the arguments left to right, so the lifecycle manager is resolved first and
    // the Impl last, all before any registration happens.
    return getOnionClientAuthManager(module, lifecycleManagerProvider.get(), validationManagerProvider.get(), contactManagerProvider.get(), eventBusProvider.get(), clientVersioningManagerProvider.get(), managerProvider.get());
  }

  public static OnionAuthModule_GetOnionClientAuthManagerFactory create(OnionAuthModule module,
      Provider<LifecycleManager> lifecycleManagerProvider,
      Provider<ValidationManager> validationManagerProvider,
      Provider<ContactManager> contactManagerProvider, Provider<EventBus> eventBusProvider,
      Provider<ClientVersioningManager> clientVersioningManagerProvider,
      Provider<OnionClientAuthManagerImpl> managerProvider) {
    return new OnionAuthModule_GetOnionClientAuthManagerFactory(module, lifecycleManagerProvider, validationManagerProvider, contactManagerProvider, eventBusProvider, clientVersioningManagerProvider, managerProvider);
  }

  public static OnionClientAuthManager getOnionClientAuthManager(OnionAuthModule instance,
      LifecycleManager lifecycleManager, ValidationManager validationManager,
      ContactManager contactManager, EventBus eventBus,
      ClientVersioningManager clientVersioningManager, OnionClientAuthManagerImpl manager) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null; here
    // the module returns its injected manager argument unchanged.
    return Preconditions.checkNotNullFromProvides(instance.getOnionClientAuthManager(lifecycleManager, validationManager, contactManager, eventBus, clientVersioningManager, manager));
  }
}
