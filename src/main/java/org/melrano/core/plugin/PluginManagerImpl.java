/*
 * Holds the plugins by transport id and starts them as a lifecycle service, after reading two user
 * flags from settings. It also listens on the event bus and reads the flags again whenever
 * settings in its namespace change. isOfflineMode and isConnectionsPaused therefore follow the
 * stored values without a restart.
 */
package org.melrano.core.plugin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.settings.event.SettingsUpdatedEvent;

/**
 * Starts the plugins once the database is open and stops them again. The user's offline mode and
 * paused connections are settings in {@link #SETTINGS_NAMESPACE}, read at start and on each
 * update.
 */
class PluginManagerImpl implements PluginManager, LifecycleManager.Service, EventListener {

    static final String SETTINGS_NAMESPACE = "plugins";
    static final String PREF_OFFLINE_MODE = "offlineMode";
    static final String PREF_CONNECTIONS_PAUSED = "connectionsPaused";

    /**
     * Keyed by each plugin's id; if two plugins share an id, only one of them is kept.
     */
    private final Map<TransportId, Plugin> plugins = new ConcurrentHashMap<>();
    private final SettingsManager settingsManager;
    /**
     * Volatile because the event thread writes them and any thread may read them; false until
     * startService or a settings event reads the stored values.
     */
    private volatile boolean offlineMode = false;
    private volatile boolean connectionsPaused = false;

    @Inject
    PluginManagerImpl(Set<Plugin> plugins, SettingsManager settingsManager) {
        for (Plugin p : plugins) this.plugins.put(p.getId(), p);
        this.settingsManager = settingsManager;
    }

    @Override
    public void startService() {
        // Flags are read before any plugin starts, so a plugin that checks them while starting
        // sees the stored values.
        read(settingsManager.getSettings(SETTINGS_NAMESPACE));
        // Start order follows the map's iteration and is unspecified.
        for (Plugin p : plugins.values()) p.start();
    }

    @Override
    public Plugin getPlugin(TransportId t) {
        // Null for a transport with no plugin.
        return plugins.get(t);
    }

    @Override
    public boolean isOfflineMode() {
        return offlineMode;
    }

    @Override
    public boolean isConnectionsPaused() {
        return connectionsPaused;
    }

    @Override
    public void eventOccurred(Event e) {
        // Only updates to this namespace matter; the whole namespace is read again rather than
        // taken from the event.
        if (e instanceof SettingsUpdatedEvent
                && ((SettingsUpdatedEvent) e).getNamespace().equals(SETTINGS_NAMESPACE)) {
            read(settingsManager.getSettings(SETTINGS_NAMESPACE));
        }
    }

    private void read(Settings s) {
        // A missing key reads as false, as on first start.
        offlineMode = s.getBoolean(PREF_OFFLINE_MODE, false);
        connectionsPaused = s.getBoolean(PREF_CONNECTIONS_PAUSED, false);
    }
}
