/*
 * Hands elements between threads: add supplies them and take waits until one is available.
 */
package com.prirevik.utils;

public interface BlockingCollection<E> extends Iterable<E> {
	public void add(E t);

	public E take() throws InterruptedException;

	public void clear();

	public boolean remove(E t);
}
