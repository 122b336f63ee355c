/*
 * Stores values in a list and maps each key to its list index, so a value can be fetched by key or
 * by position; the two collections must stay in step.
 */
package com.prirevik.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArrayHashMap<K, V> {
	ArrayList<V> values;
	HashMap<K, Integer> indexes;

	public ArrayHashMap(int initialCapacity) {
		values = new ArrayList<V>(initialCapacity);
		indexes = new HashMap<K, Integer>(initialCapacity);
	}

	public void add(K key, V value) {
		// Appends even when the key exists: the key then points at the new slot and the old value
		// stays in the list, reachable only by index.
		values.add(value);
		indexes.put(key, values.size() - 1);
	}

	public void set(int index, K key, V value) {
		values.set(index, value);
		indexes.put(key, index);
	}

	public void set(K key, V value) {
		Integer index = indexes.get(key);
		if (index != null) {
			values.set(index, value);
			indexes.put(key, index);
		} else {
			values.add(value);
			indexes.put(key, values.size() - 1);
		}
	}

	public V get(K key) {
		Integer index = indexes.get(key);
		return (index != null) ? values.get(index) : null;
	}

	public int getIndex(K key) {
		Integer index = indexes.get(key);
		return (index != null) ? index.intValue() : -1;
	}

	public int size() {
		return values.size();
	}

	public boolean containsKey(K key) {
		return indexes.containsKey(key);
	}

	public V get(int index) {
		return values.get(index);
	}

	public void remove(K key) {
		Integer index = indexes.remove(key);
		if (index != null) {
			values.remove(index.intValue());
			// Later values slide down one place, so their indexes are lowered: keys a, b, c at 0,
			// 1, 2 become a at 0 and c at 1 after removing b.
			for (Map.Entry<K, Integer> entry : indexes.entrySet()) {
				if (entry.getValue() > index) {
					entry.setValue(entry.getValue() - 1);
				}
			}
		}
	}
}
