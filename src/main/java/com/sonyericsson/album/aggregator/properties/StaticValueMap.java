package com.sonyericsson.album.aggregator.properties;

import com.sonyericsson.album.aggregator.Indices;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StaticValueMap {

    /**
     * An empty map for default method results.
     */
    public static final StaticValueMap EMPTY = new StaticValueMap(Collections.emptyMap());

    /**
     * For EMPTY this is the immutable Collections.emptyMap(), so put on EMPTY throws
     * UnsupportedOperationException; write only to maps made by the public constructor.
     */
    private final Map<Indices, Object> mMap;

    /**
     * Initializes with an empty map.
     */
    public StaticValueMap() {
        mMap = new HashMap<Indices, Object>();
    }

    /**
     * Initializes with a provided source map.
     * @param map The map to use for this instance.
     */
    private StaticValueMap(Map<Indices, Object> map) {
        mMap = map;
    }

    /**
     * Adds a key value pair into this map.
     * @param key The key to identify a value.
     * @param value The value to be added.
     * @return This map, just for chaining calls.
     */
    public StaticValueMap put(Indices key, Object value) {
        mMap.put(key, value);
        return this;
    }

    /**
     * Adds all key value pairs from the provided map to this map.
     * For every pair also already existing in this map, the former pair is overwritten.
     * @param map The map whose elements will be added to this map.
     * @return This map, just for chaining calls.
     */
    public StaticValueMap putAll(StaticValueMap map) {
        // Entries from the argument win on shared keys; the argument itself is only read.
        mMap.putAll(map.mMap);
        return this;
    }

    /**
     * Checks whether this map contains a specific value.
     * @param key Check if a value identified by this key is in this map.
     * @return true if an element already exists in this map,
     * false if the required value is not in this map.
     */
    public boolean contains(Indices key) {
        // An empty map answers false without a lookup; otherwise presence of the key decides, even
        // when it maps to null.
        return mMap.isEmpty() ? false : mMap.containsKey(key);
    }

    /**
     * @return The size of this map.
     */
    public int getSize() {
        return mMap.size();
    }

    /**
     * @param key The key to identify a specific element in this map.
     * @return The integer value of this element.
     */
    public int getInt(Indices key) {
        // An absent key unboxes null and throws NullPointerException; a value stored as another
        // type throws ClassCastException.
        return (Integer) mMap.get(key);
    }

    /**
     * @param key The key to identify a specific element in this map.
     * @return The long value of this element.
     */
    public long getLong(Indices key) {
        // Same rules as getInt: a Long must have been stored, and an absent key throws.
        return (Long) mMap.get(key);
    }

    /**
     * @param key The key to identify a specific element in this map.
     * @return The String value of this element.
     */
    public String getString(Indices key) {
        return (String) mMap.get(key);
    }

    /**
     * @param key The key to identify a specific element in this map.
     * @return The float value of this element.
     */
    public Float getFloat(Indices key) {
        // The boxed value is returned, so an absent key yields null rather than throwing.
        return (Float) mMap.get(key);
    }

    /**
     * @param key The key to identify a specific element in this map.
     * @return The double value of this element.
     */
    public Double getDouble(Indices key) {
        return (Double) mMap.get(key);
    }

    /**
     * Removes all elements from this map.
     */
    public void clear() {
        mMap.clear();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMap == null) ? 0 : mMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            // Maps are equal when their entries are equal; the class check keeps subclass
            // instances from ever being equal.
            StaticValueMap other = (StaticValueMap) obj;
            if (mMap == null) {
                if (other.mMap != null) {
                    result = false;
                }
            } else if (!mMap.equals(other.mMap)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected StaticValueMap clone() {
        StaticValueMap map;
        // EMPTY returns itself because its map cannot change. Any other map gets a fresh HashMap
        // holding the same value references, so later puts on the copy leave this map untouched.
        if (this != EMPTY) {
            map = new StaticValueMap();
            map.mMap.putAll(mMap);
        } else {
            map = EMPTY;
        }
        return map;
    }
}
