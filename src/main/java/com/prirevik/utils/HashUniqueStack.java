/*
 * Unique-element stack: pushUnique goes to the tail and popUnique takes from there.
 */
package com.prirevik.utils;

public class HashUniqueStack<V> extends LinkedHashSet<V> {
	public void pushUnique(V element) {
		addOrMoveToTail(element);
	}
	
	public V popUnique() {
		V value = getTail();
		removeNode(mTail);
		return value;
	}
}
