package org.melrano.crypto;

import static java.util.Collections.singletonList;

import javax.inject.Inject;

import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.settings.SettingsManager;

/**
 * Keeps each contact's stream-counter high-water mark in the settings namespace
 * {@link #NAMESPACE}, under the contact's id.
 */
public class SettingsStreamCounterStore {

    public static final String NAMESPACE = "stream-counters";

    private final SettingsManager settingsManager;

    @Inject
    public SettingsStreamCounterStore(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /**
     * Deletes the single key equal to the contact id in decimal, e.g. contact 42 clears "42".
     */
    public void clearHighWater(Transaction txn, int contactId) {
        settingsManager.deleteSettings(txn, NAMESPACE, singletonList(String.valueOf(contactId)));
    }
}
