/*
 * Reports what the plain media store source supports: a fixed root filter and no synchronized
 * lyrics.
 */
package com.sonyericsson.mediaproxy.content.mediastore;

import com.sonyericsson.mediaproxy.content.Capability;

import java.util.Arrays;

/**
 * Capabilities for the media storage.
 */
public class MediaStoreCapability implements Capability {

    private static final int[] ROOT_FILTER = { 0, 1, 2, 6 };


    @Override
    public int[] getRootFilter() {
        // Returns a new copy on each call, so callers cannot change the shared array.
        return Arrays.copyOf(ROOT_FILTER, ROOT_FILTER.length);
    }

    @Override
    public boolean isSyncLyricsSupported() {
        return false;
    }
}
