/*
 * Provides the wall clock and one shared task scheduler whose timing runs on a single thread.
 */
package org.melrano.core.system;

import java.util.concurrent.Executors;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

@Module
public class SystemModule {

    @Provides
    Clock provideClock() {
        // Unscoped, but every instance reads the same system time in milliseconds.
        return System::currentTimeMillis;
    }

    @Provides @Singleton
    TaskScheduler provideTaskScheduler() {
        return new TaskSchedulerImpl(Executors.newSingleThreadScheduledExecutor());
    }
}
