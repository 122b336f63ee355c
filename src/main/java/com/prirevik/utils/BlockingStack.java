/*
 * Last-in first-out blocking stack over an ArrayList; add wakes waiting takers and take removes
 * the most recently added element.
 */
package com.prirevik.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class BlockingStack<E> implements BlockingCollection<E> {
	ArrayList<E> mItems = new ArrayList<E>();
	
	public synchronized Iterator<E> iterator() {
		return mItems.iterator();
	}
	
	public synchronized void add(E e) {
		mItems.add(e);
		notifyAll();
	}

	public synchronized E take() throws InterruptedException {
		// A loop rather than an if, so a woken thread rechecks after another taker got the element
		// first.
		while (mItems.size() == 0) {
			this.wait();
		}
		
		return mItems.remove(mItems.size() - 1);
	}

	public synchronized boolean remove(E e) {
		return mItems.remove(e);
	}
	
	public  synchronized void clear() {
		mItems.clear();
	}
}
