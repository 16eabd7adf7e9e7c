/*
 * Builds ProfileStorage instances for Dagger from six providers. create wraps the providers in a
 * factory. Each get call resolves every provider in a fixed order and hands the results to
 * newInstance, which calls the ProfileStorage constructor directly. The annotations carry scope
 * and qualifier data for Dagger to read. The factory itself keeps no instance, so every get
 * returns a new object.
 */
package com.landerix.zerion.android.profile;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.account.ProfileManager;
import org.melrano.core.api.account.AccountManager;
import org.melrano.core.api.crypto.CryptoComponent;

/**
 * The Singleton scope is recorded here only as metadata. Any reuse of one instance has to come
 * from the component that holds this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "com.landerix.zerion.android.AppModule.SecurePrefs",
    "com.landerix.zerion.android.AppModule.UiPrefs"
})
@DaggerGenerated
public final class ProfileStorage_Factory implements Factory<ProfileStorage> {
  private final Provider<Application> appProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<CryptoComponent> cryptoProvider;

  // Both SharedPreferences providers have the same type, so only argument position tells the
  // secure and UI preferences apart. Swapping them here, in create or in newInstance would still
  // compile.
  private final Provider<SharedPreferences> deviceSecurePrefsProvider;

  private final Provider<SharedPreferences> deviceUiPrefsProvider;

  public ProfileStorage_Factory(Provider<Application> appProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<CryptoComponent> cryptoProvider,
      Provider<SharedPreferences> deviceSecurePrefsProvider,
      Provider<SharedPreferences> deviceUiPrefsProvider) {
    this.appProvider = appProvider;
    this.profileManagerProvider = profileManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.cryptoProvider = cryptoProvider;
    this.deviceSecurePrefsProvider = deviceSecurePrefsProvider;
    this.deviceUiPrefsProvider = deviceUiPrefsProvider;
  }

  @Override
  public ProfileStorage get() {
    // Each provider is read exactly once per call, in constructor parameter order, and the values
    // go straight into a new ProfileStorage.
    return newInstance(appProvider.get(), profileManagerProvider.get(), accountManagerProvider.get(), cryptoProvider.get(), deviceSecurePrefsProvider.get(), deviceUiPrefsProvider.get());
  }

  public static ProfileStorage_Factory create(Provider<Application> appProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<CryptoComponent> cryptoProvider,
      Provider<SharedPreferences> deviceSecurePrefsProvider,
      Provider<SharedPreferences> deviceUiPrefsProvider) {
    return new ProfileStorage_Factory(appProvider, profileManagerProvider, accountManagerProvider, cryptoProvider, deviceSecurePrefsProvider, deviceUiPrefsProvider);
  }

  // Lets callers that already hold the six values build the object without providers. The
  // arguments must follow the ProfileStorage constructor's order.
  public static ProfileStorage newInstance(Application app, ProfileManager profileManager,
      AccountManager accountManager, CryptoComponent crypto, SharedPreferences deviceSecurePrefs,
      SharedPreferences deviceUiPrefs) {
    return new ProfileStorage(app, profileManager, accountManager, crypto, deviceSecurePrefs, deviceUiPrefs);
  }
}
