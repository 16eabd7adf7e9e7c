/*
 * Binds the client versioning interface to its implementation as a singleton, so every injection
 * shares one instance and its registered hooks.
 */
package org.melrano.core.versioning;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.versioning.ClientVersioningManager;

@Module
public class VersioningModule {

    @Provides
    @Singleton
    ClientVersioningManager provideClientVersioningManager(
            ClientVersioningManagerImpl clientVersioningManager) {
        return clientVersioningManager;
    }
}
