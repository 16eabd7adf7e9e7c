/*
 * Stores each contact's properties per transport as settings, one namespace for each contact and
 * transport pair.
 */
package org.melrano.core.properties;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.plugin.TransportId;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;

/** Keeps each contact's properties per transport in the database, in a settings namespace. */
class TransportPropertyManagerImpl implements TransportPropertyManager {

    private final SettingsManager settingsManager;

    @Inject
    TransportPropertyManagerImpl(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    public Map<String, String> getRemoteProperties(ContactId c, TransportId t) {
        // A fresh copy, so changes made by the caller are not written back.
        return new HashMap<>(settingsManager.getSettings(namespace(c, t)));
    }

    @Override
    public void mergeRemoteProperties(ContactId c, TransportId t, Map<String, String> props) {
        Settings s = new Settings();
        // Only the given keys are added or replaced; others keep their stored values.
        s.putAll(props);
        settingsManager.mergeSettings(s, namespace(c, t));
    }

    private static String namespace(ContactId c, TransportId t) {
        // Contact 7 with a transport string abc gives remoteProperties/7/abc.
        return "remoteProperties/" + c.getInt() + "/" + t.getString();
    }
}
