package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.IntentHelper;

/**
 * Class for launching the 3D Creator without returning to main view on back button.
 */
public class Creator3dLauncher extends BaseActivityLauncher {

    public Creator3dLauncher(Activity activity) {
        super(activity);
    }

    /**
     * The user is not returned to the main view after leaving the 3D Creator.
     */
    @Override
    public boolean returnToHomeView() {
        return false;
    }

    @Override
    void launchActivity() {
        // Screen tracking starts only when the launch reports success.
        if (IntentHelper.start3dCreator(mActivity)) {
            IddScreenTracker.startTrackingScreen(Screen.APP_3D_CREATOR);
        }
    }
}
