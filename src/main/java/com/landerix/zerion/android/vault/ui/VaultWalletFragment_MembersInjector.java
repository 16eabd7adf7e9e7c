/*
 * Sets the viewModelFactory field of a VaultWalletFragment from a Provider of
 * ViewModelProvider.Factory, as a Dagger MembersInjector. The static create method wraps the
 * provider. injectMembers asks the provider for a factory on each call, and the static
 * injectViewModelFactory performs the plain field write.
 */
package com.landerix.zerion.android.vault.ui;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class VaultWalletFragment_MembersInjector implements MembersInjector<VaultWalletFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public VaultWalletFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<VaultWalletFragment> create(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new VaultWalletFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(VaultWalletFragment instance) {
    // The provider is queried at injection time, not when this injector is built, so each
    // injection receives whatever the provider returns at that moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.landerix.zerion.android.vault.ui.VaultWalletFragment.viewModelFactory")
  public static void injectViewModelFactory(
      VaultWalletFragment instance, ViewModelProvider.Factory viewModelFactory) {
    // The field is written directly from another class, so it cannot be private in the fragment.
    instance.viewModelFactory = viewModelFactory;
  }
}
