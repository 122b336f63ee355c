/*
 * Hands out Recyclable instances for each concrete class from a pool that is created lazily for
 * that class, and takes instances back once they report isRecycled. The pools live in a static
 * concurrent map until reset empties it.
 */
package com.prirevik.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches and recycles objects. 
 */

public class ObjectRecycler {

	public static final int MAX_FREELIST_SIZE = 1000;
	private static final int INITIAL_POOL_SIZE = 100; 
	private static ConcurrentHashMap<Class<? extends Recyclable>, ObjectPool<? extends Recyclable>> pools = 
			new ConcurrentHashMap<Class<? extends Recyclable>, ObjectPool<? extends Recyclable>>();
	
   private ObjectRecycler() {
    }

    /**
     * Get a specific instance of an object. The object may have just been created or
     * recycled.
     *
     * @param clazz Object class.
     * @return The object.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Recyclable> T getInstance(Class<T> clazz) {
    	ObjectPool<T> pool = getPool(clazz);
    	try {
    		// Pops a pooled instance, or when the pool is empty creates one from the class of the
    		// instance that seeded the pool.
    		return pool.getCreateObject();
    	} catch (Exception ex) {
    		throw new RuntimeException("Could not create new recyclable instance.", ex);
    	}
    }

    /**
     * Recycles an object.
     */
    @SuppressWarnings("unchecked")
	public static <T extends Recyclable> void returnInstance(T o) {
        // Only objects that report isRecycled are accepted; the pool is chosen by the object's
        // runtime class.
        if (!o.isRecycled()) {
        	throw new IllegalArgumentException("Cannot return a non-recycled object");
        }
        
        ObjectPool<T> pool = getPool((Class<T>)o.getClass());
        pool.putObject(o);
    }
    
    public static void reset() {
    	pools.clear();
    }
    
    @SuppressWarnings("unchecked")
	private static <T extends Recyclable> ObjectPool<T> getPool(Class<T> clazz) {
    	ObjectPool<T> pool = (ObjectPool<T>)pools.get(clazz);
    	if (pool == null) {
            try {
        		pool = new ConcurrentObjectPool<T>(
        				INITIAL_POOL_SIZE, 
        				MAX_FREELIST_SIZE, 
        				clazz.newInstance());
            	// putIfAbsent plus the re-read below means threads racing to create a pool all get
            	// the one that was stored first; a losing thread's new pool is dropped.
            	pools.putIfAbsent(clazz, pool);
    		} catch (Exception ex) {
    			throw new RuntimeException("Could not create new recyclable instance.", ex);
    		}
            
            pool = (ObjectPool<T>)pools.get(clazz);
    	}
    	
    	// Object pool
    	return pool;
    }

}
