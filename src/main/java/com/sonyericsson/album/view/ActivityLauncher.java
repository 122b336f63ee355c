/*
 * Starts the intent given at construction from the base launcher's activity, and asks to return to
 * the home view on return.
 */
package com.sonyericsson.album.view;

import android.app.Activity;
import android.content.Intent;

/**
 * Helper class launching an activity from the main view.
 */
public class ActivityLauncher extends BaseActivityLauncher {

    private final Intent mIntent;

    public ActivityLauncher(Activity activity, Intent intent) {
        super(activity);
        mIntent = intent;
    }

    @Override
    boolean returnToHomeView() {
        return true;
    }

    @Override
    void launchActivity() {
        mActivity.startActivity(mIntent);
    }
}
