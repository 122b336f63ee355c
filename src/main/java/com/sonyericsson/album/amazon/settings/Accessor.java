package com.sonyericsson.album.amazon.settings;

import com.sonyericsson.album.settings.SettingValue;

/**
 * Define get and set access.
 */
interface Accessor<V extends SettingValue> {
    /**
     * commit selects whether the write is stored at once or waits for a later apply.
     */
    void set(String key, V value, boolean commit);
    /**
     * value is returned as the default when key is absent. Its class type also selects the
     * accessor.
     */
    V get(String key, V value);
}
