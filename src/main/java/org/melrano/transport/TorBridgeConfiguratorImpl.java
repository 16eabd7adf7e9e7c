package org.melrano.transport;

import android.app.Application;

import com.landerix.zerion.android.update.BridgeSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.TorEntryRelayEvent;
import org.melrano.core.api.plugin.event.TorHelperTransportsPromptEvent;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.settings.event.SettingsUpdatedEvent;
import org.melrano.tor.BridgeList;
import org.melrano.tor.BridgeListKeys;
import org.melrano.tor.CircumventionProvider;
import org.melrano.tor.CircumventionProvider.BridgeType;
import org.melrano.tor.LocationUtils;

/**
 * Raises the helper-transports prompt when Tor's entry relay fails from a country that blocks
 * Tor, unless the user has answered it for that country; the answer is a setting in Tor's
 * namespace. Once accepted, Tor is restarted with the bridges of the current list, or of the
 * built-in one when the store holds none.
 */
@Singleton
public class TorBridgeConfiguratorImpl implements TorBridgeConfigurator, EventListener {

    /** 1 when the user accepted helper transports, 2 when declined. */
    public static final String PREF_HELPER_TRANSPORTS = "helperTransports";
    /** The country the user answered the prompt in. */
    public static final String PREF_HELPER_TRANSPORTS_COUNTRY = "helperTransportsCountry";
    /**
     * Any other stored value, including 2 or a missing setting read as 0, counts as not accepted.
     */
    static final int ACCEPTED = 1;

    /**
     * This is Tor's transport id, so the answer is kept with Tor's own settings.
     */
    private static final String NAMESPACE = TorConstants.ID.getString();

    private final Application app;
    private final EventBus eventBus;
    private final SettingsManager settingsManager;
    private final LocationUtils locationUtils;
    private final CircumventionProvider circumvention;
    private final BridgeListStore store;
    private final BridgeListKeys keys;
    private final Provider<PluginManager> pluginManager;
    private final Executor ioExecutor;

    /**
     * Guarded by this. Only one prompt waits at a time, and it is cleared only by
     * clearHelperPrompt.
     */
    private String pendingPrompt = null;

    @Inject
    public TorBridgeConfiguratorImpl(Application app, EventBus eventBus,
            SettingsManager settingsManager, LocationUtils locationUtils,
            CircumventionProvider circumvention, BridgeListStore store, BridgeListKeys keys,
            Provider<PluginManager> pluginManager, @IoExecutor Executor ioExecutor) {
        this.app = app;
        this.eventBus = eventBus;
        this.settingsManager = settingsManager;
        this.locationUtils = locationUtils;
        this.circumvention = circumvention;
        this.store = store;
        this.keys = keys;
        this.pluginManager = pluginManager;
        this.ioExecutor = ioExecutor;
    }

    @Override
    public synchronized String pendingHelperPrompt() {
        return pendingPrompt;
    }

    @Override
    public synchronized void clearHelperPrompt() {
        pendingPrompt = null;
    }

    @Override
    public void eventOccurred(Event e) {
        // Only failing events count; a relay recovering raises nothing.
        if (e instanceof TorEntryRelayEvent && ((TorEntryRelayEvent) e).isFailing()) {
            // Off the broadcasting thread, which holds the entry relay's lock
            ioExecutor.execute(this::maybePrompt);
        } else if (e instanceof SettingsUpdatedEvent
                && ((SettingsUpdatedEvent) e).getNamespace().equals(NAMESPACE)
                && ((SettingsUpdatedEvent) e).getSettings()
                        .getLong(PREF_HELPER_TRANSPORTS, 0) == ACCEPTED) {
            // This runs on every update to Tor's namespace that carries the accepted value, so
            // saving it again restarts Tor again.
            ioExecutor.execute(this::restartTor);
        }
    }

    /** Tor cannot connect: asks for helper transports if the country blocks Tor. */
    private void maybePrompt() {
        String country = locationUtils.getCurrentCountry();
        // A country that does not block Tor, including an empty code, never gets the prompt.
        if (!circumvention.needsBridges(country)) return;
        Settings s = settingsManager.getSettings(NAMESPACE);
        // An answer of either kind silences the prompt for that country only; moving to another
        // blocked country asks again. With no stored country, equals gets null and returns false.
        if (country.equals(s.get(PREF_HELPER_TRANSPORTS_COUNTRY))) return;
        // Check and set under one lock, so two failures in a row raise one prompt.
        synchronized (this) {
            if (pendingPrompt != null) return;
            pendingPrompt = country;
        }
        // Broadcast after the lock is released.
        eventBus.broadcast(new TorHelperTransportsPromptEvent(country));
    }

    /** Restarts a running Tor, so it starts again with the bridges. */
    private void restartTor() {
        Plugin tor = pluginManager.get().getPlugin(TorConstants.ID);
        if (tor == null) return;
        Plugin.State state = tor.getState();
        // A stopped or disabled Tor is left alone; it picks up the bridges at its next start, when
        // the torrc is written.
        if (state != Plugin.State.ENABLING && state != Plugin.State.ACTIVE) return;
        // The stop and start rewrite the torrc, which reads bridgeLines again.
        tor.stop();
        tor.start();
    }

    @Override
    public List<String> bridgeLines() {
        Settings s = settingsManager.getSettings(NAMESPACE);
        if (s.getLong(PREF_HELPER_TRANSPORTS, 0) != ACCEPTED) {
            // Records that the built-in bridges are not in use.
            store.noteBuiltInBridges(false);
            return Collections.emptyList();
        }
        BridgeList list = store.current();
        boolean builtIn = list == null;
        if (builtIn) list = builtInList();
        // True only when the built-in list was both needed and verified.
        store.noteBuiltInBridges(builtIn && list != null);
        // With no usable list, Tor starts without bridges even though the user accepted them.
        if (list == null) return Collections.emptyList();
        // The bridges that get through in the country the user accepted them for
        String country = s.get(PREF_HELPER_TRANSPORTS_COUNTRY);
        List<String> lines = new ArrayList<>();
        for (BridgeType type : circumvention.getSuitableBridgeTypes(
                country == null ? "" : country)) {
            lines.addAll(list.lines(type));
        }
        return lines;
    }

    /** The list bundled with the app, if it verifies with the keys for local files. */
    private BridgeList builtInList() {
        try {
            BridgeSource.BridgeResult r = BridgeSource.create(app, null,
                    BridgeSource.DEFAULT_ENDPOINT).fetchBuiltIn();
            // A list that fails verification is treated the same as having no list.
            if (!BridgeList.signatureValid(r.lines, r.signature, keys.forLocalFile())) return null;
            return BridgeList.parse(r.lines);
        } catch (IOException e) {
            return null;
        }
    }
}
