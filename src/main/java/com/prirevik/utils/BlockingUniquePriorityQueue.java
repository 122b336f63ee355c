/*
 * Blocking priority queue holding at most one of each equal element; order comes from the
 * elements' natural ordering, and the map mirrors the queue for fast membership checks.
 */
package com.prirevik.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class BlockingUniquePriorityQueue<E> implements BlockingCollection<E> {
	private PriorityQueue<E> mQueue = new PriorityQueue<E>();
	private HashMap<E, E> mElements = new HashMap<E, E>();
	
	public synchronized void add(E e) {
		// An equal element already queued is dropped first, so re-adding replaces it and its new
		// priority takes effect.
		E val = mElements.remove(e);
		if (val != null) {
			mQueue.remove(val);
		}
		
		mQueue.add(e);
		mElements.put(e, e);
		notifyAll();
	}

	public synchronized E take() throws InterruptedException {
		while (mElements.isEmpty()) {
			this.wait();
		}
		E e = mQueue.remove();
		mElements.remove(e);
		return e;
	}

	public synchronized void clear() {
		mQueue.clear();
		mElements.clear();
	}
	
	public synchronized Iterator<E> iterator() {
		return mQueue.iterator();
	}

	public synchronized boolean remove(E e) {
		if (mElements.remove(e) != null) {
			mQueue.remove(e);
			return true;
		}
		
		return false;
	}
}
