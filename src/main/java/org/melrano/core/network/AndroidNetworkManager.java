/*
 * Tracks whether the device has a connected default network and tells the event bus when that
 * changes. The constructor reads the current state first and then registers a default-network
 * callback. Each callback re-reads the active network and broadcasts only on a real change, so
 * callbacks that change nothing stay silent. getNetworkStatus returns the last known value without
 * asking the system.
 */
package org.melrano.core.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import javax.inject.Inject;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.network.NetworkManager;
import org.melrano.core.api.network.NetworkStatus;
import org.melrano.core.api.network.event.NetworkStatusEvent;

/**
 * The device's network from its {@link ConnectivityManager}: connected while the default
 * network is. Follows the default network and broadcasts each change of status.
 */
class AndroidNetworkManager implements NetworkManager {

    private final ConnectivityManager connectivityManager;
    private final EventBus eventBus;
    /**
     * Volatile so getNetworkStatus sees the latest value without taking update's lock.
     */
    private volatile boolean connected;

    @Inject
    AndroidNetworkManager(Application app, EventBus eventBus) {
        this.connectivityManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.eventBus = eventBus;
        // Read before the callback is registered, so the first callback compares against the real
        // starting state.
        connected = readConnected();
        connectivityManager.registerDefaultNetworkCallback(
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        update();
                    }

                    @Override
                    public void onLost(Network network) {
                        update();
                    }
                });
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        return new NetworkStatus(connected);
    }

    private boolean readConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Synchronized so two callbacks cannot both see the old value and broadcast the same change
     * twice.
     */
    private synchronized void update() {
        boolean nowConnected = readConnected();
        if (nowConnected == connected) return;
        connected = nowConnected;
        // Broadcast on the callback thread; listeners run there before update returns.
        eventBus.broadcast(new NetworkStatusEvent(new NetworkStatus(nowConnected)));
    }
}
