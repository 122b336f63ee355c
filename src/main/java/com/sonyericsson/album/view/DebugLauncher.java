/*
 * Starts the debug activity through IntentHelper from the base launcher's activity, and reports
 * that the home view should not be restored on return.
 */
package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.util.IntentHelper;

public class DebugLauncher extends BaseActivityLauncher {

    public DebugLauncher(Activity activity) {
        super(activity);
    }

    @Override
    public boolean returnToHomeView() {
        return false;
    }

    @Override
    void launchActivity() {
        IntentHelper.startDebugActivity(mActivity);
    }
}
