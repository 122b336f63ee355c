package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.util.IntentHelper;

/**
 * Launches the Settings Activity.
 */
public class SettingsLauncher extends BaseActivityLauncher {

    /**
     * Prepares the launch operation by storing the parent activity.
     *
     * @param activity Parent activity from which the operation will take place.
     */
    public SettingsLauncher(Activity activity) {
        super(activity);
    }

    @Override
    void launchActivity() {
        IntentHelper.startSettingsActivity(mActivity);
    }

    @Override
    public boolean returnToHomeView() {
        // Launching settings never requests a return to the home view.
        return false;
    }
}
