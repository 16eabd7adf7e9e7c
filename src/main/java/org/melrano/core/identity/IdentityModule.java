package org.melrano.core.identity;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager;

@Module
public class IdentityModule {

    /**
     * The hook is registered when this manager is first provided. Hooks registered after
     * startServices has run are never called, so the identity would not be created.
     */
    @Provides
    @Singleton
    IdentityManager provideIdentityManager(LifecycleManager lifecycleManager,
            IdentityManagerImpl identityManager) {
        // The identity is created in the transaction that opens the database.
        lifecycleManager.registerOpenDatabaseHook(identityManager);
        return identityManager;
    }

    /** Makes the identity manager at start, so its hook runs when the database opens. */
    public static class EagerSingletons {
        @Inject IdentityManager identityManager;
    }
}
