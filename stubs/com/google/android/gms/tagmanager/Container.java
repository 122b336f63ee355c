// Stand-in for Google Tag Manager of Play services (not served by any registry): a container of
// configuration values, read by key.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration values of a container. A missing key gives the type's default value.
 */
public class Container {

    private final Map<String, Object> mValues = new HashMap<String, Object>();

    /**
     * @param key the key.
     * @return the value as a string, "" if missing.
     */
    public String getString(String key) {
        Object value = mValues.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * @param key the key.
     * @return the value as a long, 0 if missing or not a number.
     */
    public long getLong(String key) {
        Object value = mValues.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @param key the key.
     * @return the value as a boolean, false if missing.
     */
    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
