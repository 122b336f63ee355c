/*
 * Unique-element queue over LinkedHashSet; popTail returns the tail's value and then unlinks that
 * node.
 */
package com.prirevik.utils;

public class HashUniqueQueue<V> extends LinkedHashSet<V> {
	public void pushHead(V element) {
		addOrMoveToHead(element);
	}
	
	public void pushTail(V element) {
		addOrMoveToTail(element);
	}
	
	public V popTail() {
		V value = getTail();
		removeNode(mTail);
		return value;
	}
}
