package org.melrano.core.db;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DatabaseExecutor;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

/**
 * Holds just the provider that its existing factory calls; it is compiled before the annotation
 * processors run (see the pom), so that Dagger uses that factory.
 */
@Module
public class DatabaseExecutorModule {

    /** Injecting this makes the purger, which registers itself on the event bus. */
    public static class EagerSingletons {
        @Inject DeletedContentPurger deletedContentPurger;
    }

    /**
     * A singleton, so the purger is made and added to the event bus once, however many places
     * inject it.
     */
    @Provides @Singleton
    DeletedContentPurger provideDeletedContentPurger(DatabaseComponent db,
            @DatabaseExecutor Executor dbExecutor, TaskScheduler taskScheduler, Clock clock,
            EventBus eventBus) {
        DeletedContentPurger purger =
                new DeletedContentPurger(db, dbExecutor, taskScheduler, clock);
        // Added before it is returned, so it receives events from the moment it exists.
        eventBus.addListener(purger);
        return purger;
    }
}
