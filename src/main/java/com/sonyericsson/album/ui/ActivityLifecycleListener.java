package com.sonyericsson.album.ui;

/**
 * Receives an activity's resume and pause events. No other lifecycle steps are delivered.
 */
public interface ActivityLifecycleListener {
    /** Callback on activity resume. */
    void onResume();
    /** Callback on activity pause. */
    void onPause();
}
