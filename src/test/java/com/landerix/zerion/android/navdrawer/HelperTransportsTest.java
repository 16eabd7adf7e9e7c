/*
 * Tests the helper-transports prompt in two ways. The first runs the whole app on the launcher:
 * once Tor reports connected, a prompt event is fed to the view model and the dialog's positive
 * button is clicked. The test then waits for torrc to gain obfs4 bridges and for the status to
 * read connected again. The second wires the event bus, settings database, bridge-list store and
 * bridge configurator by hand, collecting the configurator's background tasks in a list that is
 * run explicitly. It then checks how prompts are raised per country and how each answer is stored.
 */
package com.landerix.zerion.android.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.R;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.TorEntryRelayEvent;
import org.melrano.core.api.plugin.event.TorHelperTransportsPromptEvent;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.tor.BridgeListKeys;
import org.melrano.tor.CircumventionProviderFactory;
import org.melrano.transport.BridgeListStore;
import org.melrano.transport.TorBridgeConfiguratorImpl;
import org.melrano.transport.TorDaemon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The helper-transports prompt: raised when Tor cannot connect, answered on the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HelperTransportsTest {

    /**
     * Settings are read under Tor's transport id namespace, where the assertions below expect the
     * view model's answers to be written.
     */
    private static final String NAMESPACE = TorConstants.ID.getString();

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Idles the main thread until the condition holds, for at most 20 s. */
    private static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // The deadline is fixed once at loop start. Each pass fails after 20 s, then sleeps 20 ms
        // and runs pending main-looper work so that status updates and dialogs can take effect.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String read(File f) {
        try {
            // A missing file reads as empty text, so the waits below keep polling until Tor has
            // written torrc instead of failing.
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void runAll(List<Runnable> tasks) {
        while (!tasks.isEmpty()) tasks.remove(0).run();
    }

    @Test
    public void thePromptOnTheLauncherIsAnsweredAndTorRestartsWithTheBridges() throws Exception {
        // Registers the AndroidKeyStoreStandIn provider, because without an AndroidKeyStore
        // provider the launcher diverts to KeystoreUnavailableActivity, as the keystore test
        // shows.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // Shortens the TorDaemon phases to 10 ms so startup reaches "Connected" well within the 20
        // s limit in await.
        TorDaemon.phaseMs = 10;
        NavDrawerActivity activity = Robolectric.setupActivity(NavDrawerActivity.class);
        TextView status = activity.findViewById(R.id.connection_status);
        await(() -> status.getText().toString().startsWith("Connected"));
        File torrc = new File(activity.getDir("tor", Context.MODE_PRIVATE), "torrc");
        // Before any answer torrc holds no Bridge lines, so the later match proves the bridges
        // come from the answer.
        assertFalse(read(torrc).contains("Bridge "));

        HelperTransportsViewModel vm =
                new ViewModelProvider(activity).get(HelperTransportsViewModel.class);
        // The event is passed straight to the view model as a listener rather than broadcast, and
        // idling the looper lets the resulting dialog appear.
        vm.eventOccurred(new TorHelperTransportsPromptEvent("IR"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(vm.getPrompt().getValue());
        // The choice is stored, and Tor starts again with the bridges for Iran of the built-in list
        await(() -> read(torrc).contains("UseBridges 1"));
        // The pattern needs a line starting "Bridge obfs4" with digits and dots, a port, and a
        // 40-character uppercase hex fingerprint; (?s) lets .* span newlines.
        assertTrue(read(torrc).matches("(?s).*\nBridge obfs4 [0-9.]+:[0-9]+ [0-9A-F]{40} .*"));
        await(() -> status.getText().toString().startsWith("Connected"));
    }

    @Test
    public void answersAreStoredWithTheCountryAndClearThePrompt() throws Exception {
        EventBusImpl eventBus = new EventBusImpl();
        DatabaseComponentImpl db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        db.open();
        SettingsManager settings = SettingsModule_ProvideSettingsManagerFactory
                .provideSettingsManager(new SettingsModule(), db);
        // A one-element array lets the test change the country returned by the configurator's
        // supplier between broadcasts.
        String[] country = {"IR"};
        Application app = RuntimeEnvironment.getApplication();
        // The built-in list's key, as the app trusts it for local files
        BridgeListKeys keys;
        try (InputStream in = app.getAssets().open("bridges/local-keys")) {
            keys = BridgeListKeys.withLocalKeys(Collections.singletonList(
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim()));
        }
        BridgeListStore store = new BridgeListStore(settings, System::currentTimeMillis, keys,
                () -> "tor");
        List<Runnable> io = new ArrayList<>();
        // Passing io::add as the executor queues the configurator's work instead of running it, so
        // the test decides when that work runs and can count queued tasks.
        TorBridgeConfiguratorImpl configurator = new TorBridgeConfiguratorImpl(app, eventBus,
                settings, () -> country[0],
                CircumventionProviderFactory.createCircumventionProvider(), store, keys,
                () -> null, io::add);
        eventBus.addListener(configurator);
        List<Event> prompts = new ArrayList<>();
        eventBus.addListener(e -> {
            if (e instanceof TorHelperTransportsPromptEvent) prompts.add(e);
        });
        HelperTransportsViewModel vm = HelperTransportsViewModel_Factory.newInstance(eventBus,
                settings, Runnable::run, configurator);
        try {
            // Tor cannot connect from Iran: the prompt is raised once while it is pending
            eventBus.broadcast(new TorEntryRelayEvent(true));
            eventBus.broadcast(new TorEntryRelayEvent(true));
            // The queued configurator tasks run only here, and idling the looper lets any
            // main-thread updates land before the prompt count is checked.
            runAll(io);
            ShadowLooper.idleMainLooper();
            assertEquals(1, prompts.size());
            assertEquals("IR", configurator.pendingHelperPrompt());
            assertEquals("IR", vm.getPrompt().getValue());
            // No bridges are configured while the question is unanswered.
            assertTrue(configurator.bridgeLines().isEmpty());

            vm.chooseHelperTransports("IR", true);
            // Tor's restart for the bridges is queued; it is not this test's
            assertEquals(1, io.size());
            io.clear();
            // A yes answer stores "1" with its country, and the later no for CN stores "2".
            assertEquals("1", settings.getSetting(NAMESPACE, "helperTransports"));
            assertEquals("IR", settings.getSetting(NAMESPACE, "helperTransportsCountry"));
            assertNull(configurator.pendingHelperPrompt());
            assertNull(vm.getPrompt().getValue());
            // Tor is given the built-in list's bridges that get through in Iran, noted as in use
            assertEquals(2, configurator.bridgeLines().size());
            assertTrue(store.builtInBridgesRecent());

            // Answered for Iran: not asked again there, nor where Tor is not blocked
            eventBus.broadcast(new TorEntryRelayEvent(true));
            runAll(io);
            country[0] = "DE";
            eventBus.broadcast(new TorEntryRelayEvent(true));
            runAll(io);
            // After IR is reported again and DE is tried, there is still one prompt, while CN,
            // which has no answer, raises the second.
            assertEquals(1, prompts.size());
            country[0] = "CN";
            eventBus.broadcast(new TorEntryRelayEvent(true));
            runAll(io);
            assertEquals(2, prompts.size());
            // Declining clears the pending prompt and leaves no bridges configured.
            vm.chooseHelperTransports("CN", false);
            assertEquals("2", settings.getSetting(NAMESPACE, "helperTransports"));
            assertEquals("CN", settings.getSetting(NAMESPACE, "helperTransportsCountry"));
            assertNull(configurator.pendingHelperPrompt());
            assertTrue(configurator.bridgeLines().isEmpty());
        } finally {
            db.close();
        }
    }
}
