package com.sonyericsson.mediaproxy.content.genie;

import com.sonyericsson.mediaproxy.content.Capability;

import java.util.Arrays;

/**
 * Genie Capability part of the Content Resolve Wrapper.
 */
public class GenieCapability implements Capability {
    /** Array of all the root filter combinations */
    private static final int[] ROOT_FILTER = new int[] {
            ROOT_FILTER_ALL,
            ROOT_FILTER_ALBUM,
            ROOT_FILTER_ARTIST,
            ROOT_FILTER_GENRE,
            ROOT_FILTER_RELEASE_YEAR,
            ROOT_FILTER_RECENTLY_ADDED,
            ROOT_FILTER_PLAYLIST,
            ROOT_FILTER_RATING,
            ROOT_FILTER_FOLDER
    };

    /** Capability part of the ContentResolverWrapper */

    @Override
    public int[] getRootFilter() {
        // Returns a copy so callers cannot reorder the shared table. The order here is the order
        // in which root filters are meant to appear.
        return Arrays.copyOf(ROOT_FILTER, ROOT_FILTER.length);
    }

    @Override
    public boolean isSyncLyricsSupported() {
        // Always true for this backend.
        return true;
    }
}
