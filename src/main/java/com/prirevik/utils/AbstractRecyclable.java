package com.prirevik.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractRecyclable implements Recyclable {
	private AtomicBoolean recycled = new AtomicBoolean();

	protected AbstractRecyclable() {
	}

	/**
	 * Should be called before any other method on an instance.
	 */
	protected void init() {
		// Clearing the flag lets a reused instance be recycled again.
		recycled.set(false);
	}

	/**
	 * This method will be called after recycle() has been called, but before
	 * releaseInstance(). Only called once during the life time of the instance.
	 */
	protected void deinit() {
	}

	@Override
	public final void recycle() {
		// getAndSet checks and sets in one atomic step. Of two concurrent calls only one runs
		// deinit and releaseInstance; the other throws.
		if (recycled.getAndSet(true)) {
			throw new RuntimeException("recycle called on an already recycled object");
		}
		deinit();
		releaseInstance();
	}

	@Override
	public final boolean isRecycled() {
		return recycled.get();
	}

	/**
	 * Implementation should set the cached instance counter to zero for example
	 * releaseCounter.set(0);
	 */
	protected abstract void releaseInstance();
}
