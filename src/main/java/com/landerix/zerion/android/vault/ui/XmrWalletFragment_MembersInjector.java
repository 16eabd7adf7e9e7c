/*
 * Fills XmrWalletFragment's viewModelFactory from a provider. injectMembers asks the provider for
 * a factory on each call and passes it to the static injectViewModelFactory, which writes the
 * field directly.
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
public final class XmrWalletFragment_MembersInjector implements MembersInjector<XmrWalletFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public XmrWalletFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<XmrWalletFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new XmrWalletFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(XmrWalletFragment instance) {
    // The provider is asked again on every injection, so the fragment gets whatever it returns at
    // that moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.landerix.zerion.android.vault.ui.XmrWalletFragment.viewModelFactory")
  public static void injectViewModelFactory(XmrWalletFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    // This works because the field is package-private and this class shares its package.
    instance.viewModelFactory = viewModelFactory;
  }
}
