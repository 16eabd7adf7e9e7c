/*
 * Records which minor version each contact announced for a client and major version, as integer
 * settings in a single namespace. When an announcement is stored, it calls the hook registered for
 * that client and major version. Hooks live only in memory, while announcements persist through
 * the settings manager in the caller's transaction.
 */
package org.melrano.core.versioning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.sync.ClientId;
import org.melrano.core.api.versioning.ClientVersioningManager;

/**
 * Keeps the versions contacts announced in the settings namespace {@link #NAMESPACE}, per
 * contact, client and major version.
 */
class ClientVersioningManagerImpl implements ClientVersioningManager {

    static final String NAMESPACE = "client-versions";

    private final SettingsManager settingsManager;
    private final Map<String, ClientVersioningHook> hooks = new ConcurrentHashMap<>();

    @Inject
    ClientVersioningManagerImpl(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /**
     * E.g. client string "forum" with major version 2 gives "forum/2".
     */
    private static String key(ClientId clientId, int majorVersion) {
        return clientId.getString() + "/" + majorVersion;
    }

    @Override
    public void registerClient(ClientId clientId, int majorVersion, int minorVersion,
            ClientVersioningHook hook) {
        // Only the hook is kept; registering again for the same pair replaces it.
        hooks.put(key(clientId, majorVersion), hook);
    }

    @Override
    public void setContactClientVersion(Transaction txn, ContactId c, ClientId clientId,
            int majorVersion, int minorVersion) throws DbException {
        Settings s = new Settings();
        // The key is prefixed with the contact's number, so contact 7 announcing 3 for "forum/2"
        // stores 3 under "7/forum/2".
        s.putInt(c.getInt() + "/" + key(clientId, majorVersion), minorVersion);
        settingsManager.mergeSettings(txn, s, NAMESPACE);
        ClientVersioningHook hook = hooks.get(key(clientId, majorVersion));
        // The hook runs in the same transaction, after the setting is merged.
        if (hook != null) hook.onClientVersionAnnounced(txn, c, minorVersion);
    }

    @Override
    public int getClientMinorVersion(Transaction txn, ContactId c, ClientId clientId,
            int majorVersion) throws DbException {
        // Gives -1 when nothing is stored for that contact, client and major version; the stored
        // int is read as a long and narrowed back.
        return (int) settingsManager.getSettings(txn, NAMESPACE)
                .getLong(c.getInt() + "/" + key(clientId, majorVersion), -1);
    }
}
