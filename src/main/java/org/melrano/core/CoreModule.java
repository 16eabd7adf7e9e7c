package org.melrano.core;

import dagger.Module;

import org.melrano.core.db.DatabaseExecutorModule;
import org.melrano.core.db.DatabaseModule;
import org.melrano.core.event.EventModule;
import org.melrano.core.lifecycle.LifecycleModule;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.system.SystemModule;

/** The core runtime: events, time, lifecycle, database and settings. */
@Module(includes = {EventModule.class, SystemModule.class, LifecycleModule.class,
        DatabaseModule.class, DatabaseExecutorModule.class, SettingsModule.class})
public class CoreModule {
}
