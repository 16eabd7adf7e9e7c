/*
 * Holds the country for which a helper transports prompt is pending, and saves the user's answer.
 * The prompt starts from the configurator's pending value, is updated by prompt events from the
 * event bus, and is cleared when the user chooses. The settings are then merged on the database
 * executor.
 */
package com.landerix.zerion.android.navdrawer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.melrano.core.api.db.DatabaseExecutor;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.TorHelperTransportsPromptEvent;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.transport.TorBridgeConfigurator;
import org.melrano.transport.TorBridgeConfiguratorImpl;

public class HelperTransportsViewModel extends ViewModel
		implements EventListener {

	private final SettingsManager settingsManager;
	private final EventBus eventBus;
	private final Executor executor;
	private final TorBridgeConfigurator bridgeConfigurator;

	/**
	 * Holds a country string, or null when no prompt should show.
	 */
	private final MutableLiveData promptLiveData =
			new MutableLiveData();

	@Inject
	HelperTransportsViewModel(EventBus eventBus,
			SettingsManager settingsManager,
			@DatabaseExecutor Executor executor,
			TorBridgeConfigurator bridgeConfigurator) {
		this.eventBus = eventBus;
		this.settingsManager = settingsManager;
		this.executor = executor;
		this.bridgeConfigurator = bridgeConfigurator;

		promptLiveData.setValue(bridgeConfigurator.pendingHelperPrompt());

		eventBus.addListener(this);
	}

	/**
	 * Runs on the database executor; the prompt is cleared only once the merge succeeds, so a
	 * failed save is asked again.
	 */
	private void saveSettings(Settings s) {
		try {
			settingsManager.mergeSettings(s, TorConstants.ID.getString());
			bridgeConfigurator.clearHelperPrompt();
		} catch (DbException ignored) {
		}
	}

	@Override
	public void eventOccurred(Event e) {
		if (e instanceof TorHelperTransportsPromptEvent) {
			// Uses postValue because event bus callbacks may arrive off the main thread.
			promptLiveData.postValue(((TorHelperTransportsPromptEvent) e).getCountry());
		}
	}

	@Override
	protected void onCleared() {
		eventBus.removeListener(this);
	}

	void chooseHelperTransports(String country, boolean accepted) {
		// setValue needs the main thread, so callers must call this method from it. Clearing first
		// hides the prompt while the save runs.
		promptLiveData.setValue(null);
		Settings s = new Settings();
		// Stored as 1 when accepted and 2 when declined.
		s.putInt(TorBridgeConfiguratorImpl.PREF_HELPER_TRANSPORTS, accepted ? 1 : 2);
		s.put(TorBridgeConfiguratorImpl.PREF_HELPER_TRANSPORTS_COUNTRY, country);
		executor.execute(() -> saveSettings(s));
	}

	LiveData getPrompt() {
		return promptLiveData;
	}
}
