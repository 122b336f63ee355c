/*
 * Wraps the ObjectPool operations in methods synchronized on this pool so several threads can get
 * and return objects.
 */
package com.prirevik.utils;

/** Concurrent object pool which uses synchronization to protect against concurrent access.
 */
public class ConcurrentObjectPool<T> extends ObjectPool<T> {

	public ConcurrentObjectPool(ObjectPool<T> objectPool) {
		// Takes over the source pool's array and limit, then clears them in the source, so the
		// stored objects belong only to this pool.
		super(objectPool.objects.length, objectPool.maxCapacity, objectPool.objects);
		objectPool.objects = null;
		objectPool.maxCapacity = 0;
	}

	public ConcurrentObjectPool(int capacity, int maxCapacity, T... objects) {
		super(capacity, maxCapacity, objects);
	}

	@Override
	public synchronized T getObject() {
		return super.getObject();
	}

	@Override
	public synchronized T  getCreateObject() {
		return super.getCreateObject();
	}

	@Override
	public synchronized boolean putObject(T object) {
		return super.putObject(object);
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

}
