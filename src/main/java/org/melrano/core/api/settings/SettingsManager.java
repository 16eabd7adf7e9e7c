package org.melrano.core.api.settings;

import java.util.Collection;

import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;

/**
 * Settings kept in the database, grouped in namespaces. The methods without a transaction run in
 * one of their own. Failures are {@link DbException}s, which are unchecked.
 */
public interface SettingsManager {

    /**
     * Reads in a transaction of its own. Inside a task, use the overload that takes the task's
     * transaction.
     */
    Settings getSettings(String namespace);

    Settings getSettings(Transaction txn, String namespace);

    /** The value stored under the key, or null if none. */
    String getSetting(String namespace, String key);

    /** The namespaces holding settings whose names start with the prefix. */
    Collection<String> getNamespaces(String prefix);

    /** Stores the given settings over the namespace's, and broadcasts a SettingsUpdatedEvent. */
    void mergeSettings(Settings s, String namespace);

    void mergeSettings(Transaction txn, Settings s, String namespace);

    /**
     * Deletes only the listed keys. The namespace's other settings stay.
     */
    void deleteSettings(String namespace, Collection<String> keys);

    void deleteSettings(Transaction txn, String namespace, Collection<String> keys);

    /** Deletes every setting of the namespaces. */
    void deleteNamespaces(Collection<String> namespaces);
}
