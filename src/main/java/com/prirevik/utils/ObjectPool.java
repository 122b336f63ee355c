/*
 * Keeps spare objects in an array used as a stack: getObject pops from index size-1 and putObject
 * pushes, growing the array up to maxCapacity. When the pool is built with at least one object,
 * the class of the first object is remembered so that getCreateObject can create a new instance
 * once the stack is empty.
 */
package com.prirevik.utils;

import java.util.Arrays;

/**
 * General object pool.
 */
public class ObjectPool<T> {
	static final String TAG = "ObjectPool";
	static final int DEFAULT_INITIAL_CAPACITY = 10;
	static final int DEFAULT_MAX_CAPACITY = 100;

	T[] objects;
	int size;
	int maxCapacity;
	Class<T> objectClass = null;

	public ObjectPool(int initialCapacity, int maxCapacity, T... objects) {
		this.objects = objects;
		this.size = objects.length;
		this.maxCapacity = maxCapacity;

		// Example: ObjectPool(8, sb) starts with size 1 and grows the array to 8 slots with sb at
		// index 0.
		if (initialCapacity > size) {
			// array is too small
			this.objects = Arrays.copyOf(objects, initialCapacity);
		}
		if (size < 1) {
			Logging.d(TAG, "No initial objects: getCreateObject will not be availible");
			objectClass = null;
		} else if (objects[0] != null) {
			objectClass = (Class<T>) objects[0].getClass();
		}
		// Checked after growing, so both too many initial objects and an initialCapacity above
		// maxCapacity fail here.
		if (this.objects.length > maxCapacity) {
			throw new IllegalArgumentException("initialCapacity > maxCapacity");
		}
	}

	public ObjectPool(int initialCapacity, T... objects) {
		this(initialCapacity, initialCapacity, objects);
	}

	public ObjectPool() {
		this(DEFAULT_INITIAL_CAPACITY,
				DEFAULT_MAX_CAPACITY,
				(T[]) new Object[0]);
	}

	public ObjectPool(int inititalCapacity, int maxCapacity, Class<T> objectClass) throws InstantiationException,
			IllegalAccessException {
		// The one new instance seeds the pool, which also makes getCreateObject available.
		this(inititalCapacity, maxCapacity, (T[]) new Object[] { objectClass.newInstance() });
	}

	public ObjectPool(Class<T> type) throws InstantiationException, IllegalAccessException {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_MAX_CAPACITY, type);
	}

	public int getCapacity() {
		return objects.length;
	}

	public T getObject() {
		T res = null;
		if (size > 0) {
			--size;
			res = objects[size];
		}
		return res;
	}

	public T getCreateObject() {
		T res = getObject();
		if (res == null) {
			if (objectClass == null) {
				throw new UnsupportedOperationException(
						"You need to have initialized the pool with an object or a class to use getCreateObject()");
			}
			try {
				res = objectClass.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return res;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public boolean putObject(T object) {
		// add object to this pool.
		boolean res = true;
		if (size < objects.length) {
			objects[size] = object;
			++size;
		} else if (size < maxCapacity) {
			// Doubles the array up to the cap; for example, size 10 with maxCapacity 100 grows to
			// 20, and size 60 grows to 100.
			int newLength = Math.min(size * 2, maxCapacity);
			objects = Arrays.copyOf(objects, newLength);
			objects[size] = object;
			++size;
		} else {
			// When the pool is full, the object is not stored and false is returned.
			Logging.d(TAG, "Exceded limit: ", objects.length);
			res = false;
		}
		return res;
	}

	public ConcurrentObjectPool<T> getConcurrent() {
		return new ConcurrentObjectPool<T>(this);
	}

}
