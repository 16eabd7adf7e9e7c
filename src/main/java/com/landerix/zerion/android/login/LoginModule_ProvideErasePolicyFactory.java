/*
 * Dagger factory that builds the erase policy from the shared preferences marked with the
 * SecurePrefs qualifier. get() resolves the preferences provider on every call and passes the
 * result to the static LoginModule method, so no module instance is held.
 */
package com.landerix.zerion.android.login;

import android.content.SharedPreferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.account.ErasePolicy;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.landerix.zerion.android.AppModule.SecurePrefs")
@DaggerGenerated
public final class LoginModule_ProvideErasePolicyFactory implements Factory<ErasePolicy> {
  private final Provider<SharedPreferences> securePrefsProvider;

  public LoginModule_ProvideErasePolicyFactory(
      Provider<SharedPreferences> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public ErasePolicy get() {
    return provideErasePolicy(securePrefsProvider.get());
  }

  public static LoginModule_ProvideErasePolicyFactory create(
      Provider<SharedPreferences> securePrefsProvider) {
    return new LoginModule_ProvideErasePolicyFactory(securePrefsProvider);
  }

  public static ErasePolicy provideErasePolicy(SharedPreferences securePrefs) {
    // A null policy from the module method makes checkNotNullFromProvides throw rather than inject
    // null.
    return Preconditions.checkNotNullFromProvides(LoginModule.provideErasePolicy(securePrefs));
  }
}
