/*
 * Tracks whether this device's onion address counts as published, and the clock skew Tor reports.
 * The constructor reads both from the Tor plugin and the connection registry, then registers for
 * events. Later events recompute the values and post them to LiveData, which delivers them on the
 * main thread. The volatile isPublished flag holds the newest value at once, so callers on any
 * thread need not wait for the posted one.
 */
package com.landerix.zerion.android.navdrawer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.connection.ConnectionRegistry;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorClockSkewStatus;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.plugin.event.ContactDisconnectedEvent;
import org.melrano.core.api.plugin.event.TorClockSkewEvent;
import org.melrano.core.api.plugin.event.TransportStateEvent;

/**
 * Whether this device's onion address is published (Tor is active, or a contact is connected over
 * Tor), and the clock skew Tor last reported, as LiveData that may be set from any thread.
 */
@Singleton
public class TorPublishTracker implements EventListener {

    private final PluginManager pluginManager;
    private final ConnectionRegistry connectionRegistry;
    private final MutableLiveData<Boolean> published;
    private final MutableLiveData<Long> clockSkewSeconds;
    /** The latest value, also before a posted LiveData value arrives on the main thread. */
    private volatile boolean isPublished;

    @Inject
    TorPublishTracker(EventBus eventBus, PluginManager pluginManager,
            ConnectionRegistry connectionRegistry) {
        this.pluginManager = pluginManager;
        this.connectionRegistry = connectionRegistry;
        // The first values are given to the LiveData constructors rather than posted, so the first
        // observer sees them at once. Registering the listener last means no event is handled
        // before every field is set.
        isPublished = readPublished();
        published = new MutableLiveData<>(isPublished);
        clockSkewSeconds = new MutableLiveData<>(readClockSkew());
        eventBus.addListener(this);
    }

    public LiveData<Boolean> getPublished() {
        return published;
    }

    public LiveData<Long> getClockSkewSeconds() {
        return clockSkewSeconds;
    }

    public boolean isPublished() {
        return isPublished;
    }

    @Override
    public void eventOccurred(Event e) {
        if (e instanceof TorClockSkewEvent) {
            // The skew comes straight from the event, in seconds.
            clockSkewSeconds.postValue(((TorClockSkewEvent) e).getSkewSeconds());
        } else if (e instanceof ContactConnectedEvent || e instanceof ContactDisconnectedEvent
                || (e instanceof TransportStateEvent
                && ((TransportStateEvent) e).getTransportId().equals(TorConstants.ID))) {
            // A restarted or stopped Tor has forgotten the skew it reported.
            if (e instanceof TransportStateEvent) clockSkewSeconds.postValue(readClockSkew());
            // Any contact connect or disconnect, on any transport, and any Tor state change lead
            // to a fresh read of the plugin and registry.
            boolean now = readPublished();
            // Only a change is posted. For example, a second contact connecting over Tor while Tor
            // is active leaves the value true and posts nothing.
            if (now == isPublished) return;
            isPublished = now;
            published.postValue(now);
        }
    }

    private long readClockSkew() {
        Plugin tor = pluginManager.getPlugin(TorConstants.ID);
        // A missing plugin fails the instanceof test, so it gives 0, the same as a plugin without
        // skew support.
        return tor instanceof TorClockSkewStatus
                ? ((TorClockSkewStatus) tor).getCurrentClockSkewSeconds() : 0L;
    }

    private boolean readPublished() {
        Plugin tor = pluginManager.getPlugin(TorConstants.ID);
        // True if the Tor plugin is ACTIVE, or if at least one contact is connected over the Tor
        // transport even while the plugin is not active.
        return (tor != null && tor.getState() == Plugin.State.ACTIVE)
                || !connectionRegistry.getConnectedContacts(TorConstants.ID).isEmpty();
    }
}
