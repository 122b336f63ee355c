/*
 * Passes each lifecycle step to TrackingUtil after the superclass step runs. It sets the tracker
 * context on create, records start and stop, records a retained instance, and dispatches pending
 * tracks on destroy.
 */
package com.sonyericsson.album.tracker;

import android.os.Bundle;

import com.sonyericsson.album.AlbumMapActivity;

/**
 * AlbumMapActivity with tracking.
 */
public abstract class TrackedMapActivity extends AlbumMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingUtil.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackActivityStart(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The superclass result is returned unchanged, and the tracker only records the
        // recreation.
        final Object ret = super.onRetainNonConfigurationInstance();
        TrackingUtil.trackRetainNonConfigurationInstance();
        return ret;
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtil.trackActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackingUtil.dispatch();
    }
}
