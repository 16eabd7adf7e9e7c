/*
 * Sets the viewModelFactory field of an XmrWalletDetailFragment from a Provider of
 * ViewModelProvider.Factory, as a Dagger MembersInjector. create wraps the provider; injectMembers
 * takes one factory from it per call and passes it to the static injectViewModelFactory, which
 * only assigns the field.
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
public final class XmrWalletDetailFragment_MembersInjector implements MembersInjector<XmrWalletDetailFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public XmrWalletDetailFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<XmrWalletDetailFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new XmrWalletDetailFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(XmrWalletDetailFragment instance) {
    // The factory is fetched when injection happens, not when the injector is created.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.landerix.zerion.android.vault.ui.XmrWalletDetailFragment.viewModelFactory")
  public static void injectViewModelFactory(XmrWalletDetailFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    // This direct write from another class requires the fragment field to be non-private.
    instance.viewModelFactory = viewModelFactory;
  }
}
