/*
 * Ties one activity to the shared BitmapManager singleton and opens it with the application
 * context. The mBitmapManager field serves as an opened flag, so repeated open or close calls are
 * ignored and each accessor adds or drops at most one reference on the singleton.
 */
package com.sonyericsson.album.video.bitmapmanager;

import android.app.Activity;

/**
 * BitmapManagerAccessor.
 */
public class BitmapManagerAccessor {

    private BitmapManager mBitmapManager;

    private final Activity mActivity;

    /**
     * Creates a new BitmapManagerAccessor.
     *
     *
     * @param activity {@link Activity}
     */
    public BitmapManagerAccessor(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Params is null");
        }
        mActivity = activity;
    }

    /**
     * Open.
     */
    public void open() {
        openBitmapManager();
    }

    /**
     * Close.
     */
    public void close() {
        closeBitmapManager();
    }

    private void openBitmapManager() {
        if (mBitmapManager != null) {
            return;
        }
        mBitmapManager = BitmapManager.getInstance();
        mBitmapManager.open(mActivity.getApplicationContext());
    }

    private void closeBitmapManager() {
        if (mBitmapManager == null) {
            return;
        }
        // Lowers the singleton's shared count; the cache and loader are released only when the
        // last holder closes.
        BitmapManager.getInstance().close();
        mBitmapManager = null;
    }
}
