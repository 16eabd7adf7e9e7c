package org.melrano.core.api.settings;

import java.util.Hashtable;

/**
 * A namespace's settings: string values by key. An empty value is stored, but reads as absent
 * from the database; the typed getters give the default for it.
 */
public class Settings extends Hashtable<String, String> {

    /**
     * Only exactly "true" or "false" are read. Anything else, including "TRUE", gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    /**
     * A missing or unparsable value, e.g. "12a", gives the default instead of throwing.
     */
    public long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null) return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }
}
