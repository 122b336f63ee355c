/*
 * A validity flag tied to a string key. Equality and hashing use only the key, so a new object
 * with the same key can find a stored one in a map, and once invalidated it cannot become valid
 * again.
 */
package com.velnenor.picnic.imageio.pools;

/** Helps keep track of when an image is invalidated. */
public class CacheInvalidationObject {

    /**
     * Volatile so a flag cleared on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean mIsValid = true;

    private final String mKey;

    public CacheInvalidationObject(String key) {
        mKey = key;
    }

    public void invalidate() {
        mIsValid = false;
    }

    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public int hashCode() {
        return mKey != null ? mKey.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        // A null key equals nothing, not even another object with a null key.
        if (obj instanceof CacheInvalidationObject && mKey != null)
            isEqual = mKey.equals(((CacheInvalidationObject) obj).mKey);
        return isEqual;
    }
}
