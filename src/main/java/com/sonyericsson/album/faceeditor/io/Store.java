/*
 * Defines a string-keyed value store, which ImageDataStore backs with a byte-bounded LRU cache.
 */
package com.sonyericsson.album.faceeditor.io;

import java.util.Map;

public interface Store<T> {

    void put(String key, T t);

    T get(String key);

    void remove(String key);

    /**
     * ImageDataStore.removeAll iterates this map while removing entries, so implementations return
     * a snapshot.
     */
    Map<String, T> getMaps();

}
