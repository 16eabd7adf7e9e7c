/*
 * Supplies the app's two private SharedPreferences files to Dagger and lists services to be built
 * at start. Both providers return the same type, so the SecurePrefs and UiPrefs qualifiers are the
 * only thing that tells the two files apart. Dagger fills EagerSingletons' fields when
 * ZerionApplication passes a new instance to ApplicationComponent.inject, and that is what forces
 * each listed service to exist at startup.
 */
package com.landerix.zerion.android;

import static android.content.Context.MODE_PRIVATE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import android.app.Application;
import android.content.SharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.inject.Inject;
import javax.inject.Qualifier;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import com.landerix.zerion.android.profile.ProfileStorage;
import com.landerix.zerion.android.update.UpdateChecker;

import org.melrano.core.api.account.ErasePolicy;
import org.melrano.sync.LocalMessageLog;
import org.melrano.transport.ContactIdentityExchange;
import org.melrano.transport.RootEvolutionManager;
import org.melrano.transport.TorPrivacyConfiguratorImpl;
import org.melrano.transport.i2p.I2pStack;

/** The app's own preferences, each under its own name. */
@Module
public class AppModule {

    /** Marks the preferences that hold the device's secure settings. */
    @Qualifier
    @Target({FIELD, METHOD, PARAMETER})
    @Retention(RUNTIME)
    public @interface SecurePrefs {
    }

    /** Marks the preferences that hold the device's UI settings. */
    @Qualifier
    @Target({FIELD, METHOD, PARAMETER})
    @Retention(RUNTIME)
    public @interface UiPrefs {
    }

    /** Makes the provided services at start, each through its factory. */
    public static class EagerSingletons {
        /**
         * Each field is requested only so that injecting it makes the component build the service
         * now rather than on first use elsewhere; nothing reads the fields afterwards.
         */
        @Inject ProfileStorage profileStorage;
        @Inject ErasePolicy erasePolicy;
        @Inject I2pStack i2pStack;
        @Inject LocalMessageLog localMessageLog;
        @Inject ContactIdentityExchange contactIdentityExchange;
        @Inject RootEvolutionManager rootEvolutionManager;
        @Inject UpdateChecker updateChecker;
        @Inject TorPrivacyConfiguratorImpl torPrivacyConfigurator;
    }

    @Provides
    @Singleton
    @SecurePrefs
    static SharedPreferences provideSecurePrefs(Application app) {
        // The file name "secure" selects the stored file, and LoginModule reads the erase minutes
        // from it, so renaming it would start from an empty file and drop those values.
        return app.getSharedPreferences("secure", MODE_PRIVATE);
    }

    @Provides
    @Singleton
    @UiPrefs
    static SharedPreferences provideUiPrefs(Application app) {
        // A separate file from "secure", so UI settings and secure settings never share keys.
        return app.getSharedPreferences("ui", MODE_PRIVATE);
    }
}
