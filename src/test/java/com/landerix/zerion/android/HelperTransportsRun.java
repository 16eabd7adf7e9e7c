package com.landerix.zerion.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.navdrawer.HelperTransportsViewModel;
import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;
import com.landerix.zerion.android.update.BridgeSource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.tor.BridgeList;
import org.melrano.tor.BridgeListTest;
import org.melrano.transport.BridgeListStore;
import org.melrano.transport.BridgeListStoreTest;
import org.melrano.transport.TorDaemon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A run of the launcher as a user in Iran has it: Tor's entry relay stops answering, the
 * helper-transports prompt comes up and is accepted, Tor restarts with bridges, and the live
 * bridge list, served from this machine, is fetched over Tor and stored. Not part of the suite:
 * {@code mvn -B test -Dtest=HelperTransportsRun} (it takes up to 13 minutes: Tor's entry relay
 * counts as failing after 2, the first list check comes 1 to 10 after Tor connects).
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTransportsRun {

    private TextView status;
    private String shown = "";

    @Test
    public void run() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ir");

        // The publisher's live list, signed with the stand-in key the app trusts for local files
        byte[] list = BridgeListStoreTest.list(2, 0, 60, LocalDate.now().toEpochDay());
        byte[] sig;
        try (InputStream in = getClass().getResourceAsStream("/bridge-list-stand-in-key")) {
            sig = BridgeListTest.sign(new Ed25519PrivateKeyParameters(Base64.decode(
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim())), list);
        }
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", x -> {
            byte[] body = x.getRequestURI().getPath().endsWith(".sig") ? sig : list;
            System.out.println("list server: GET " + x.getRequestURI());
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
            served.incrementAndGet();
        });
        server.start();
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        app.getSharedPreferences(BridgeSource.PREFS, Context.MODE_PRIVATE).edit()
                .putString(BridgeSource.PREF_ENDPOINT, endpoint).commit();
        System.out.println("bridge list endpoint setting: " + endpoint);

        NavDrawerActivity activity = Robolectric.setupActivity(NavDrawerActivity.class);
        status = activity.findViewById(R.id.connection_status);
        await(() -> status.getText().toString().startsWith("Connected"), 30);
        File tor = activity.getDir("tor", Context.MODE_PRIVATE);
        System.out.println("Tor stand-in: the entry relay stops answering");
        TorDaemon.at(new File(tor, "control")).reportEntryRelayWarning();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 180);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle));
        System.out.println("  " + text(dialog, android.R.id.message));
        System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        System.out.println("user taps: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("dialog showing: " + dialog.isShowing());

        // What was stored, read with the launcher's own settings manager
        HelperTransportsViewModel vm =
                new ViewModelProvider(activity).get(HelperTransportsViewModel.class);
        Field f = HelperTransportsViewModel.class.getDeclaredField("settingsManager");
        f.setAccessible(true);
        SettingsManager settings = (SettingsManager) f.get(vm);
        File torrc = new File(tor, "torrc");
        await(() -> read(torrc).contains("UseBridges"), 30);
        System.out.println("stored in " + TorConstants.ID.getString() + ": "
                + settings.getSettings(TorConstants.ID.getString()));
        System.out.println("torrc written by the Tor plugin:\n" + read(torrc));
        await(() -> status.getText().toString().startsWith("Connected"), 30);

        System.out.println("waiting for the bridge list check (1 to 10 minutes after Tor connects)");
        await(() -> served.get() >= 2, 11 * 60);
        await(() -> settings.getSetting(BridgeListStore.NAMESPACE, "list") != null, 30);
        String stored = settings.getSetting(BridgeListStore.NAMESPACE, "list");
        BridgeList current = BridgeList.parse(Base64.decode(stored));
        System.out.println("stored bridge list: seq " + current.getSeq() + ", "
                + new String(Base64.decode(stored), StandardCharsets.US_ASCII));
        System.out.println("settings of " + BridgeListStore.NAMESPACE + ": "
                + settings.getSettings(BridgeListStore.NAMESPACE).keySet());
        System.out.println("streams through the Tor stand-in (isolation user:target): "
                + TorDaemon.at(new File(tor, "control")).getIsolationCredentials());
        server.stop(0);
    }

    /** Idles the main thread until the condition holds, printing each new status line. */
    private void await(BooleanSupplier condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; ) {
            ShadowLooper.idleMainLooper();
            String line = status == null ? "" : status.getText().toString();
            if (!line.equals(shown)) System.out.println("status line: " + (shown = line));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    private static String text(AlertDialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
