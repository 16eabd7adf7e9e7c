/*
 * Builds XmrViewModel instances for Dagger from an Application provider and a WalletManager
 * provider. get asks both providers on each call and passes the results to newInstance, which
 * calls the constructor, so each get yields a new view model. create is the static way to build
 * this factory.
 */
package com.landerix.zerion.android.vault.ui;

import android.app.Application;

import com.landerix.zerion.android.vault.wallet.xmr.WalletManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class XmrViewModel_Factory implements Factory<XmrViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<WalletManager> managerProvider;

  public XmrViewModel_Factory(Provider<Application> applicationProvider,
      Provider<WalletManager> managerProvider) {
    this.applicationProvider = applicationProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public XmrViewModel get() {
    // Application first, manager second, matching the constructor's parameter order.
    return newInstance(applicationProvider.get(), managerProvider.get());
  }

  public static XmrViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<WalletManager> managerProvider) {
    return new XmrViewModel_Factory(applicationProvider, managerProvider);
  }

  public static XmrViewModel newInstance(Application app, WalletManager manager) {
    return new XmrViewModel(app, manager);
  }
}
