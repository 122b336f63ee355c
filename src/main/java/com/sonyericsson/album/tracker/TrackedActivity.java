package com.sonyericsson.album.tracker;

import android.os.Bundle;

import com.sonyericsson.album.AlbumActivity;

/**
 * Album activity with tracking.
 */
public abstract class TrackedActivity extends AlbumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the tracker context is set before onStart tracks the
        // start.
        TrackingUtil.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackActivityStart(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The superclass result is returned unchanged. The tracker call only records the
        // recreation. (FragmentActivity keeps onRetainNonConfigurationInstance final and calls
        // this one from it.)
        final Object ret = super.onRetainCustomNonConfigurationInstance();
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
        // Sends any pending tracking data when the activity is destroyed.
        TrackingUtil.dispatch();
    }

}
