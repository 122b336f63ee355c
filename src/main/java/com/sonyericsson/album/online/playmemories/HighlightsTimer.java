/*
 * Sets up a PrefsManagedTimerLoader for PlayMemories highlights data with a fixed threshold and
 * its own preferences key resource.
 */
package com.sonyericsson.album.online.playmemories;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.common.PrefsManagedTimerLoader;

/**
 * A {@link PrefsManagedTimerLoader} to load new pmo highlights data
 */
public class HighlightsTimer extends PrefsManagedTimerLoader {

    /**
     * Twenty hours in milliseconds: 20 × 60 × 60 × 1000 = 72,000,000, passed to the loader as its
     * threshold.
     */
    public static final long THRESHOLD = 20 * 60 * 60 * 1000;

    public HighlightsTimer(Context context) {
        super(context, THRESHOLD, R.string.prefs_pmo_highlights_timer);
    }

}
