/*
 * Launcher for the Amazon Drive screen. It starts that activity through
 * AmazonDriveActivityLauncher with the host activity and the auth delegate passed in at
 * construction, and it answers false to returnToHomeView.
 */
package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.amazon.AmazonDriveActivityLauncher;
import com.sonyericsson.album.amazon.ui.AmazonDriveAuthActivityDelegate;

/**
 * AmazonDriveLauncher launches Amazon Drive activity.
 */
public class AmazonDriveLauncher extends BaseActivityLauncher {

    private final AmazonDriveAuthActivityDelegate mDelegate;

    public AmazonDriveLauncher(Activity activity, AmazonDriveAuthActivityDelegate delegate) {
        super(activity);
        mDelegate = delegate;
    }

    @Override
    public boolean returnToHomeView() {
        return false;
    }

    @Override
    void launchActivity() {
        AmazonDriveActivityLauncher.startAmazonDriveActivity(mActivity, mDelegate);
    }
}
