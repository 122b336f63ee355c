package com.sonyericsson.album.view;

import android.app.Activity;

/**
 * Base class for the activity launcher that launches an activity from the main view and handles the
 * lifecycle.
 */
public abstract class BaseActivityLauncher {

    /**
     * This is null after destroy(). Subclasses must not launch or use it after that.
     */
    protected Activity mActivity;

    /**
     * Creates an instance of {@link BaseActivityLauncher}.
     * @param activity The activity to launch the activity in.
     */
    public BaseActivityLauncher(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns true if this activity should return to the main view on return, otherwise false.
     * @return true if this activity should return to the main view on return, otherwise false
     */
    abstract boolean returnToHomeView();

    /**
     * Launches the activity.
     */
    abstract void launchActivity();

    /**
     * Called on resume. Does nothing by default.
     */
    public void onResume() {
    }

    /**
     * This should be called to destroy the launcher and release references to the Activity.
     */
    public void destroy() {
        // Drops the reference so a launcher kept elsewhere does not hold the activity. A later
        // launchActivity() would see null.
        mActivity = null;
    }

}
