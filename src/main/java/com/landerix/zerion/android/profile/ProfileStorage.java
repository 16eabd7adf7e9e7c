/*
 * Singleton that holds the Application, the profile and account managers, the crypto component and
 * both device preference files. The files are told apart by AppModule's SecurePrefs and UiPrefs
 * qualifiers. AppModule.EagerSingletons requests it, so its single instance is created at startup.
 */
package com.landerix.zerion.android.profile;

import android.app.Application;
import android.content.SharedPreferences;

import com.landerix.zerion.android.AppModule.SecurePrefs;
import com.landerix.zerion.android.AppModule.UiPrefs;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.account.ProfileManager;
import org.melrano.core.api.account.AccountManager;
import org.melrano.core.api.crypto.CryptoComponent;

/** Keeps the profiles, with the account, crypto and the device's secure and UI preferences. */
@Singleton
public class ProfileStorage {

    private final Application app;
    private final ProfileManager profileManager;
    private final AccountManager accountManager;
    private final CryptoComponent crypto;
    private final SharedPreferences deviceSecurePrefs;
    private final SharedPreferences deviceUiPrefs;

    /**
     * Both preference parameters have the same type, so swapping their qualifiers would give each
     * field the other file without any error.
     */
    @Inject
    ProfileStorage(Application app, ProfileManager profileManager,
            AccountManager accountManager, CryptoComponent crypto,
            @SecurePrefs SharedPreferences deviceSecurePrefs,
            @UiPrefs SharedPreferences deviceUiPrefs) {
        this.app = app;
        this.profileManager = profileManager;
        this.accountManager = accountManager;
        this.crypto = crypto;
        this.deviceSecurePrefs = deviceSecurePrefs;
        this.deviceUiPrefs = deviceUiPrefs;
    }
}
