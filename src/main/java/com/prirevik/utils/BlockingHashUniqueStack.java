/*
 * Synchronizes a HashUniqueStack so producers push and consumers block in take until an element
 * exists; every method locks this instance, the same monitor take waits on.
 */
package com.prirevik.utils;

import java.util.Iterator;

public class BlockingHashUniqueStack<E> implements BlockingCollection<E> {
	HashUniqueStack<E> mStack = new HashUniqueStack<E>();
	
	public synchronized void add(E e) {
		mStack.pushUnique(e);
		notifyAll();
	}

	public synchronized E take() throws InterruptedException {
		while (mStack.isEmpty())
			this.wait();
		return mStack.popUnique();
	}

	public synchronized void clear() {
		mStack.clear();
	}

	public synchronized Iterator<E> iterator() {
		return mStack.iterator();
	}

	public synchronized boolean remove(E e) {
		return mStack.remove(e) != null ? true : false;
	}
}
