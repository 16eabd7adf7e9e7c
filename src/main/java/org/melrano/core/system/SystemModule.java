package org.melrano.core.system;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

@Module
public class SystemModule {

    @Provides
    Clock provideClock() {
        return System::currentTimeMillis;
    }

    @Provides @Singleton
    TaskScheduler provideTaskScheduler(LifecycleManager lifecycleManager) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        lifecycleManager.registerForShutdown(scheduler);
        return new TaskSchedulerImpl(scheduler);
    }
}
