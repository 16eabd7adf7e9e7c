/*
 * Runs AndroidNetworkManager under Robolectric, where the shadow connectivity manager starts with
 * an active network. Losing and regaining the default network is simulated by changing the
 * shadow's active network info and calling every registered network callback. The test checks the
 * reported status after each change. It also checks that the bus heard exactly one disconnected
 * event and then one connected event.
 */
package org.melrano.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrano.core.api.network.event.NetworkStatusEvent;
import org.melrano.core.event.EventBusImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/** The network status follows the device's default network. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkManagerTest {

    @Test
    public void followsTheDefaultNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        EventBusImpl eventBus = new EventBusImpl();
        List<Boolean> heard = new ArrayList<>();
        // Registered before the manager exists, so an event sent while it is built would also
        // appear in heard.
        eventBus.addListener(e -> {
            if (e instanceof NetworkStatusEvent)
                heard.add(((NetworkStatusEvent) e).getStatus().isConnected());
        });
        AndroidNetworkManager networkManager = new AndroidNetworkManager(app, eventBus);
        assertTrue(networkManager.getNetworkStatus().isConnected());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The first network's info and handle are kept so the same network can be restored.
        NetworkInfo up = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();
        // The shadow's state changes before the callbacks run, so it agrees with what each
        // callback reports.
        shadow.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks())
            cb.onLost(network);
        assertFalse(networkManager.getNetworkStatus().isConnected());
        shadow.setActiveNetworkInfo(up);
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks())
            cb.onAvailable(network);
        assertTrue(networkManager.getNetworkStatus().isConnected());
        // One event per change: nothing at construction and no duplicates.
        assertEquals(List.of(false, true), heard);
    }
}
