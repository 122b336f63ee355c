package com.prirevik.utils;

/**
 * Interface for cache based reusable objects
 */
public interface Recyclable {

	/**
	 * After this call isRecycled() must return true, or returnInstance rejects the object.
	 */
	public void recycle();
    public boolean isRecycled();
	
}
