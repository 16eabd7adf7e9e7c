/*
 * Provides the shared lifecycle manager and the executor for blocking work.
 */
package org.melrano.core.lifecycle;

import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.lifecycle.LifecycleManager;

@Module
public class LifecycleModule {

    @Provides @Singleton
    LifecycleManager provideLifecycleManager(DatabaseComponent db, EventBus eventBus) {
        // Built by hand because LifecycleManagerImpl's constructor has no @Inject annotation.
        return new LifecycleManagerImpl(db, eventBus);
    }

    /** Threads made as needed, for tasks that block. */
    @Provides @Singleton @IoExecutor
    Executor provideIoExecutor() {
        // A cached pool creates threads on demand with no upper limit, reuses idle ones and drops
        // those idle for sixty seconds.
        return Executors.newCachedThreadPool();
    }
}
