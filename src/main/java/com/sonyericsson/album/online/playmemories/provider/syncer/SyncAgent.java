package com.sonyericsson.album.online.playmemories.provider.syncer;

import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SubComposer;

/**
 * Holds information about which SubComposers should be synced.
 */
public class SyncAgent {
    private final SubComposer[] mSubComposers;

    /**
     * Constructor
     * @param subComposers All subcomposers that should be synced.
     */
    public SyncAgent(final SubComposer... subComposers) {
        // Keeps the array as passed, so later writes to it by the caller show up here.
        mSubComposers = subComposers;
    }


    /**
     * Gets a copy of the SubComposers that should be synced.
     *
     * @return an array of SubComposers.
     */
    public SubComposer[] getSubComposers() {
        // Returns a clone, so callers cannot change the stored array.
        return mSubComposers.clone();
    }
}
