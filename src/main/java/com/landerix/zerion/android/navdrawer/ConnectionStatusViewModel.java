/*
 * Keeps the navigation drawer's connection status current by combining offline mode, paused
 * connections, Tor state, network connectivity, publish state, clock skew, entry relay failure and
 * bootstrap progress. Event bus events and two publish tracker LiveData sources update the fields,
 * and every change ends in updateStatus on the main looper. The constructor registers listeners
 * that onCleared removes.
 */
package com.landerix.zerion.android.navdrawer;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import javax.inject.Inject;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.network.NetworkManager;
import org.melrano.core.api.network.event.NetworkStatusEvent;
import org.melrano.core.api.plugin.Plugin;
import org.melrano.core.api.plugin.PluginManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TorEntryRelayStatus;
import org.melrano.core.api.plugin.event.TorBootstrapEvent;
import org.melrano.core.api.plugin.event.TorEntryRelayEvent;
import org.melrano.core.api.plugin.event.TransportStateEvent;
import org.melrano.core.api.settings.event.SettingsUpdatedEvent;

public class ConnectionStatusViewModel extends ViewModel
    implements EventListener {

	private final EventBus eventBus;
	private final PluginManager pluginManager;
	private final TorPublishTracker publishTracker;
	/**
	 * Written in event bus callbacks and read in updateStatus on the main thread, so these fields
	 * are volatile.
	 */
	private volatile boolean networkConnected;
	private volatile boolean entryRelayFailing;
	private volatile int bootstrapPercentage;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single shared Runnable, so removeCallbacks can find and drop a pending update.
	 */
	private final Runnable updateRunnable = this::updateStatus;

	private final MutableLiveData statusLiveData =
			new MutableLiveData();

	private final Observer eventObserver =
			o -> onSourceChanged(o);

	@Inject
	ConnectionStatusViewModel(EventBus eventBus,
			PluginManager pluginManager,
			NetworkManager networkManager,
			TorPublishTracker publishTracker) {
		this.eventBus = eventBus;
		this.pluginManager = pluginManager;
		this.publishTracker = publishTracker;
		this.networkConnected = networkManager.getNetworkStatus().isConnected();

		Plugin tor = pluginManager.getPlugin(TorConstants.ID);
		// False when the Tor plugin is absent or does not implement TorEntryRelayStatus.
		this.entryRelayFailing = tor instanceof TorEntryRelayStatus
				&& ((TorEntryRelayStatus) tor).isEntryRelayFailing();

		eventBus.addListener(this);
		publishTracker.getPublished().observeForever(eventObserver);
		publishTracker.getClockSkewSeconds().observeForever(eventObserver);

		// Sets an initial value so observers get a status before any event arrives.
		updateStatus();
	}

	private void onSourceChanged(Object ignored) {
		updateStatus();
	}

	@Override
	public void eventOccurred(Event e) {
		if (e instanceof NetworkStatusEvent) {
			networkConnected =
					((NetworkStatusEvent) e).getStatus().isConnected();
		} else if (e instanceof TransportStateEvent) {
			TransportStateEvent evt = (TransportStateEvent) e;
			// Transport events from other plugins post no update. For Tor, every state posts one,
			// and STARTING_STOPPING also resets bootstrap progress to zero.
			if (!evt.getTransportId().equals(TorConstants.ID))
				return;if (evt.getState() ==
					Plugin.State.STARTING_STOPPING) {
	bootstrapPercentage = 0;
}} else if (e instanceof TorBootstrapEvent) {
bootstrapPercentage = ((TorBootstrapEvent) e).getPercentage();} else if (e instanceof TorEntryRelayEvent) {
// A settings update changes no field but still recomputes the status. Any other event type is
// ignored.
entryRelayFailing = ((TorEntryRelayEvent) e).isFailing();} else if (!(e instanceof SettingsUpdatedEvent)) {
			return;
		}
		// Dropping an already queued update first merges a burst of events into one recomputation.
		handler.removeCallbacks(updateRunnable);
		handler.post(updateRunnable);
	}

	@Override
	protected void onCleared() {
		eventBus.removeListener(this);
		publishTracker.getPublished().removeObserver(eventObserver);
		publishTracker.getClockSkewSeconds().removeObserver(eventObserver);
		handler.removeCallbacks(updateRunnable);
	}

	LiveData
	getStatus() {
		return statusLiveData;
	}

	void updateStatus() {
		Plugin tor = pluginManager.getPlugin(TorConstants.ID);
		// A null or zero skew counts as no skew. Any other value, such as 30, passes true.
		Long skew = publishTracker.getClockSkewSeconds().getValue();
		ConnectionStatusResolver.Status status =
				ConnectionStatusResolver.resolve(pluginManager.isOfflineMode(),
                                        pluginManager.isConnectionsPaused(),
						tor == null ? null : tor.getState(),
                    networkConnected,
                    publishTracker.isPublished(),
						skew != null && skew != 0L,
						entryRelayFailing,
						bootstrapPercentage);
		// Compared by reference, so setValue and observer notification happen only when the
		// resolved status changes.
		if (status != statusLiveData.getValue())
			statusLiveData.setValue(status);
	}
}
