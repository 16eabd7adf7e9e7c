package org.melrano.core.api.settings.event;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.settings.Settings;

/** Broadcast when settings are merged into a namespace. */
public class SettingsUpdatedEvent extends Event {

    private final String namespace;
    private final Settings settings;

    /**
     * Listeners check the namespace first. Keys absent here were left unchanged by the merge.
     */
    public SettingsUpdatedEvent(String namespace, Settings settings) {
        this.namespace = namespace;
        this.settings = settings;
    }

    public String getNamespace() {
        return namespace;
    }

    /** The merged settings only, not the whole namespace. */
    public Settings getSettings() {
        return settings;
    }
}
