package org.melrano.core.plugin;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.PluginManager;

@Module
public class PluginModule {

    @Provides @Singleton
    PluginManager providePluginManager(LifecycleManager lifecycleManager, EventBus eventBus,
            PluginManagerImpl pluginManager) {
        // The plugins start once the database is open.
        lifecycleManager.registerService(pluginManager);
        // As a listener, it picks up settings changed after start.
        eventBus.addListener(pluginManager);
        return pluginManager;
    }

    @Provides @Singleton
    ConnectionRegistry provideConnectionRegistry(ConnectionRegistryImpl registry) {
        return registry;
    }

    /** Makes the plugin manager at start, so the plugins start when the database opens. */
    public static class EagerSingletons {
        /**
         * Injecting this field forces the provider above, which registers the service and the
         * listener.
         */
        @Inject PluginManager pluginManager;
    }
}
