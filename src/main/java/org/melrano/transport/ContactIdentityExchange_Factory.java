/*
 * Builds ContactIdentityExchange objects through Dagger's Factory interface from providers of the
 * database, identity manager and crypto component, passing the resolved objects to the
 * constructor.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.identity.IdentityManager;

/**
 * The Singleton scope is recorded as metadata only, and this factory's own get() still constructs
 * a new instance on every call.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ContactIdentityExchange_Factory implements Factory<ContactIdentityExchange> {
  private final Provider<DatabaseComponent> dbProvider;

  private final Provider<IdentityManager> identityManagerProvider;

  private final Provider<CryptoComponent> cryptoProvider;

  public ContactIdentityExchange_Factory(Provider<DatabaseComponent> dbProvider,
      Provider<IdentityManager> identityManagerProvider,
      Provider<CryptoComponent> cryptoProvider) {
    this.dbProvider = dbProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public ContactIdentityExchange get() {
    // All three providers are resolved on every call before construction, so each dependency must
    // be obtainable at this moment rather than later.
    return newInstance(dbProvider.get(), identityManagerProvider.get(), cryptoProvider.get());
  }

  public static ContactIdentityExchange_Factory create(Provider<DatabaseComponent> dbProvider,
      Provider<IdentityManager> identityManagerProvider,
      Provider<CryptoComponent> cryptoProvider) {
    return new ContactIdentityExchange_Factory(dbProvider, identityManagerProvider, cryptoProvider);
  }

  public static ContactIdentityExchange newInstance(DatabaseComponent db,
      IdentityManager identityManager, CryptoComponent crypto) {
    return new ContactIdentityExchange(db, identityManager, crypto);
  }
}
