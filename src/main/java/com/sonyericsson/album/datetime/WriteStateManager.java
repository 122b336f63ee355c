/*
 * Holds one process-wide writing flag in a single eagerly created instance; synchronized access
 * makes a flag set on one thread visible to others.
 */
package com.sonyericsson.album.datetime;

public class WriteStateManager {

    private static final WriteStateManager sInstance = new WriteStateManager();

    public static WriteStateManager getInstance() {
        return sInstance;
    }

    private boolean mIsWriting;

    private WriteStateManager() {
    }

    public synchronized void setWriteState(boolean isWriting) {
        mIsWriting = isWriting;
    }

    public synchronized boolean isWriting() {
        return mIsWriting;
    }
}
