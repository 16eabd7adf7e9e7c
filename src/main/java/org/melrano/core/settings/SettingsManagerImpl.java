/*
 * Reads, merges and deletes string settings grouped by namespace, one table row per namespace and
 * key. Each method that takes no transaction opens its own, while the variants taking a
 * transaction let callers fold the work into a larger one. An empty stored value is treated as
 * missing by both readers, and each merge attaches an update event to its transaction.
 */
package org.melrano.core.settings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;


import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.settings.event.SettingsUpdatedEvent;

/** Keeps settings in the database's settings table, one row per key. */
class SettingsManagerImpl implements SettingsManager {

    /**
     * Source of the transactions opened here; the methods that take a transaction use its
     * connection directly instead.
     */
    private final DatabaseComponent db;

    SettingsManagerImpl(DatabaseComponent db) {
        this.db = db;
    }

    @Override
    public Settings getSettings(String namespace) {
        return db.transactionWithResult(true, txn -> getSettings(txn, namespace));
    }

    @Override
    public Settings getSettings(Transaction txn, String namespace) {
        try {
            // Every row of the namespace is read; with no rows the result is an empty Settings.
            PreparedStatement ps = txn.getConnection().prepareStatement(
                    "SELECT settingKey, settingValue FROM settings WHERE namespace = ?");
            ps.setString(1, namespace);
            ResultSet rs = ps.executeQuery();
            Settings s = new Settings();
            while (rs.next()) {
                // An empty value reads as absent
                String value = rs.getString(2);
                // So a key merged with an empty string drops out of the result while its row
                // stays.
                if (!value.isEmpty()) s.put(rs.getString(1), value);
            }
            // Closing the statement after the loop also releases its result set.
            ps.close();
            return s;
        } catch (SQLException e) {
            // SQL failures are rethrown as DbException, keeping the cause.
            throw new DbException(e);
        }
    }

    @Override
    public String getSetting(String namespace, String key) {
        return db.transactionWithNullableResult(true, txn -> {
            try {
                PreparedStatement ps = txn.getConnection().prepareStatement(
                        "SELECT settingValue FROM settings"
                                + " WHERE namespace = ? AND settingKey = ?");
                ps.setString(1, namespace);
                ps.setString(2, key);
                ResultSet rs = ps.executeQuery();
                // No matching row gives null, and a row with an empty value also ends as null
                // below, as in getSettings.
                String value = rs.next() ? rs.getString(1) : null;
                ps.close();
                return value == null || value.isEmpty() ? null : value;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
    }

    @Override
    public Collection<String> getNamespaces(String prefix) {
        return db.transactionWithResult(true, txn -> {
            try {
                // Every distinct namespace is fetched and filtered by prefix here, not in SQL; an
                // empty prefix matches all of them.
                PreparedStatement ps = txn.getConnection().prepareStatement(
                        "SELECT DISTINCT namespace FROM settings");
                ResultSet rs = ps.executeQuery();
                List<String> namespaces = new ArrayList<>();
                while (rs.next()) {
                    String namespace = rs.getString(1);
                    if (namespace.startsWith(prefix)) namespaces.add(namespace);
                }
                ps.close();
                return namespaces;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
    }

    @Override
    public void mergeSettings(Settings s, String namespace) {
        db.transaction(false, txn -> mergeSettings(txn, s, namespace));
    }

    @Override
    public void mergeSettings(Transaction txn, Settings s, String namespace) {
        try {
            // Inserts a row or overwrites the value of the existing row with the same namespace
            // and key; keys not in s are left untouched.
            PreparedStatement ps = txn.getConnection().prepareStatement("MERGE INTO settings"
                    + " (namespace, settingKey, settingValue) KEY (namespace, settingKey)"
                    + " VALUES (?, ?, ?)");
            for (Entry<String, String> e : s.entrySet()) {
                ps.setString(1, namespace);
                ps.setString(2, e.getKey());
                ps.setString(3, e.getValue());
                // All entries go in one batch, run once; an empty Settings writes nothing but
                // still attaches the event.
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
        } catch (SQLException e) {
            throw new DbException(e);
        }
        // The event carries the namespace and the merged settings, attached to the transaction
        // after the batch has run.
        txn.attach(new SettingsUpdatedEvent(namespace, s));
    }

    @Override
    public void deleteSettings(String namespace, Collection<String> keys) {
        db.transaction(false, txn -> deleteSettings(txn, namespace, keys));
    }

    @Override
    public void deleteSettings(Transaction txn, String namespace, Collection<String> keys) {
        // Passes the explicit keys on, so only those rows are removed.
        delete(txn.getConnection(), namespace, keys);
    }

    @Override
    public void deleteNamespaces(Collection<String> namespaces) {
        db.transaction(false, txn -> {
            // All namespaces are removed within one transaction.
            for (String namespace : namespaces) delete(txn.getConnection(), namespace, null);
        });
    }

    /** Deletes the given keys of the namespace, or all of them if keys is null. */
    private static void delete(Connection txn, String namespace, Collection<String> keys) {
        try {
            PreparedStatement ps;
            if (keys == null) {
                ps = txn.prepareStatement("DELETE FROM settings WHERE namespace = ?");
                ps.setString(1, namespace);
                ps.executeUpdate();
            } else {
                ps = txn.prepareStatement(
                        "DELETE FROM settings WHERE namespace = ? AND settingKey = ?");
                // Keys with no row match nothing and are passed over without error.
                for (String key : keys) {
                    ps.setString(1, namespace);
                    ps.setString(2, key);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            ps.close();
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
