package org.melrano.core.db;

import android.app.Application;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DatabaseExecutor;
import org.melrano.core.api.event.EventBus;

/**
 * Both bindings are singletons. One database object holds the connection pool, and one executor
 * keeps database tasks in order.
 */
@Module
public class DatabaseModule {

    /** The database lives in the app's private files. */
    @Provides @Singleton
    DatabaseComponent provideDatabaseComponent(Application app, EventBus eventBus) {
        return new DatabaseComponentImpl(new File(app.getFilesDir(), "db"), eventBus);
    }

    /** One thread, so database tasks run one at a time in the order they were given. */
    @Provides @Singleton @DatabaseExecutor
    Executor provideDatabaseExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
