/*
 * Supplies the settings manager, built over the database component, as one shared instance.
 */
package org.melrano.core.settings;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.settings.SettingsManager;

@Module
public class SettingsModule {

    @Provides @Singleton
    SettingsManager provideSettingsManager(DatabaseComponent db) {
        // Built here by hand, since its constructor carries no inject annotation.
        return new SettingsManagerImpl(db);
    }
}
