package org.melrano.transport;

import android.app.Application;

import com.landerix.zerion.android.update.BridgeListUpdater;
import com.landerix.zerion.android.update.BridgeSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.tor.AndroidLocationUtilsFactory;
import org.melrano.tor.BridgeListKeys;
import org.melrano.tor.CircumventionProvider;
import org.melrano.tor.CircumventionProviderFactory;
import org.melrano.tor.LocationUtils;

/** The bridge list, its keys and updater, and the helper-transports prompt. */
@Module
public class BridgeModule {

    /** Asset naming the keys trusted for local files besides the pinned one, one a line. */
    static final String LOCAL_KEYS = "local-keys";

    /** The pinned key, and the keys the built-in list may be signed with. */
    @Provides @Singleton
    BridgeListKeys provideBridgeListKeys(Application app) {
        // Blank lines are skipped, and each other line is taken as it stands.
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                app.getAssets().open(BridgeSource.ASSETS + LOCAL_KEYS), StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) lines.add(line);
            }
        } catch (IOException e) {
            // A missing or unreadable asset, even part-way through, drops every line read so far
            // and leaves only the pinned key.
            return BridgeListKeys.pinnedOnly();
        }
        return BridgeListKeys.withLocalKeys(lines);
    }

    /** The bridges are Tor's. */
    @Provides
    BridgeHealth.Owner provideBridgeHealthOwner() {
        // The owner id is Tor's transport id, the same string as the settings namespace in
        // TorBridgeConfiguratorImpl.
        return TorConstants.ID::getString;
    }

    @Provides @Singleton
    CircumventionProvider provideCircumventionProvider() {
        return CircumventionProviderFactory.createCircumventionProvider();
    }

    @Provides
    LocationUtils provideLocationUtils(Application app) {
        return AndroidLocationUtilsFactory.createAndroidLocationUtils(app);
    }

    @Provides @Singleton
    TorBridgeConfigurator provideTorBridgeConfigurator(EventBus eventBus,
            TorBridgeConfiguratorImpl configurator) {
        // The singleton scope means the listener is added once; an unscoped binding would add
        // another listener at each injection.
        eventBus.addListener(configurator);
        return configurator;
    }

    /** Makes the updater at start, so it hears Tor become active. */
    public static class EagerSingletons {
        /**
         * Injecting this field forces the updater to be built at startup instead of at its first
         * use.
         */
        @Inject BridgeListUpdater bridgeListUpdater;
    }
}
