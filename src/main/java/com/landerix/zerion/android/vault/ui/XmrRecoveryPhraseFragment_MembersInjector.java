/*
 * Sets the viewModelFactory field of an XmrRecoveryPhraseFragment from a Provider of
 * ViewModelProvider.Factory, as a Dagger MembersInjector. create wraps the provider, and
 * injectMembers pulls one factory per call and hands it to the static injectViewModelFactory. The
 * fragment later uses that factory with the activity's ViewModelProvider to get XmrViewModel.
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
public final class XmrRecoveryPhraseFragment_MembersInjector implements MembersInjector<XmrRecoveryPhraseFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public XmrRecoveryPhraseFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<XmrRecoveryPhraseFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new XmrRecoveryPhraseFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(XmrRecoveryPhraseFragment instance) {
    // The provider is asked at injection time, so the factory is the one available when the
    // fragment is injected, not when this injector was made.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.landerix.zerion.android.vault.ui.XmrRecoveryPhraseFragment.viewModelFactory")
  public static void injectViewModelFactory(XmrRecoveryPhraseFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    // The field is assigned from outside the fragment class, so it must stay package-visible.
    instance.viewModelFactory = viewModelFactory;
  }
}
