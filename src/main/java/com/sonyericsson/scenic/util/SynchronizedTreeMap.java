package com.sonyericsson.scenic.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A sorted map whose operations are synchronized, so loaders on several threads can share it.
 * Iterating over its key, value or entry views must be done while synchronized on the map, as for
 * {@link Collections#synchronizedSortedMap(SortedMap)}, which it wraps.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SynchronizedTreeMap<K, V> implements Map<K, V> {

    private final SortedMap<K, V> mMap;

    /**
     * Creates an empty map ordered by the comparator.
     *
     * @param comparator the key order, e.g. {@link String#CASE_INSENSITIVE_ORDER}
     */
    public SynchronizedTreeMap(Comparator<? super K> comparator) {
        mMap = Collections.synchronizedSortedMap(new TreeMap<K, V>(comparator));
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return mMap.remove(key);
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> map) {
        mMap.putAll(map);
    }

    @Override
    public synchronized void clear() {
        mMap.clear();
    }

    @Override
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @Override
    public Collection<V> values() {
        return mMap.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }

    @Override
    public boolean equals(Object other) {
        return mMap.equals(other);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
