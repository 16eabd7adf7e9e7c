package com.landerix.zerion.android.login;

import android.content.SharedPreferences;

import com.landerix.zerion.android.AppModule.SecurePrefs;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.account.ErasePolicy;

/**
 * Holds just the provider that its existing factory calls; it is compiled before the annotation
 * processors run (see the pom), so that Dagger uses that factory.
 */
@Module
public class LoginModule {

    /** Secure preference: the minutes after which a timed erase is due; absent or 0, never. */
    static final String PREF_ERASE_MINUTES = "eraseMinutes";

    @Provides
    @Singleton
    static ErasePolicy provideErasePolicy(@SecurePrefs SharedPreferences securePrefs) {
        // The preference is read on every call, so a changed setting takes effect without a
        // restart.
        return timedMinutes -> {
            int eraseMinutes = securePrefs.getInt(PREF_ERASE_MINUTES, 0);
            // With eraseMinutes 30, an erase is due at timedMinutes 30 or more. A value of 0 or
            // below disables it.
            return eraseMinutes > 0 && timedMinutes >= eraseMinutes;
        };
    }
}
