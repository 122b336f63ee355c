/*
 * Base for providers, holding a per-provider cache of int results keyed by request id, guarded by
 * one lock object so worker threads can read and write it.
 */
package com.prirevik.tile.imageinfo;

import java.util.HashMap;

/**
 * Abstract InfoProvider, common class all other info provider implementations should extend.
 */
abstract class InfoProvider implements IInfoProvider {

    private final Object mGuard = new Object(); // used for accesing cache
    private final HashMap<Long, Integer> mIndexCache = new HashMap<Long, Integer>();

    enum RequestType {NOT_SUPPORTED, BRIGHTNESS_INDEX, IMAGE_SIZE, LUMINANCE_HISTOGRAM}
    
    public void clear() {
        synchronized (mGuard) {
            mIndexCache.clear();
        }
    }
    
    protected void addValue(final long key, final int i) {
        synchronized (mGuard) {
            mIndexCache.put(key, i);
        }
    }
    
    /**
     * Returns -1 for an id never stored; for example, after addValue(7, 42), getValue(7) is 42 and
     * getValue(8) is -1.
     */
    protected int getValue(final long key) {
        synchronized (mGuard) {
            if (mIndexCache.containsKey(key)) {
                return mIndexCache.get(key);
            } else {
                return -1;
            }
        }
    }
}
