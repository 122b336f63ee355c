package com.sonyericsson.album.view;

import android.app.Activity;
import android.content.Context;

import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.util.IntentHelper;

/**
 * Activity launcher for login of Play Memories.
 */
public class PlayMemoriesLoginLauncher extends BaseActivityLauncher {

    /**
     * @param activity The activity which launches the activity of this class.
     */
    public PlayMemoriesLoginLauncher(final Activity activity) {
        super(activity);
    }

    @Override
    boolean returnToHomeView() {
        // Always true for this launcher.
        return true;
    }

    @Override
    protected void launchActivity() {
        Context applicationContext = mActivity.getApplicationContext();
        // Only the SIGNED_OUT state goes through the welcome flow. Every other state, including
        // one that was never signed in, starts sign-in directly.
        if (PlayMemoriesState.getState(applicationContext) == PlayMemoriesState.SIGNED_OUT) {
            // User has signed out. Add the User again
            IntentHelper.startWelcomeActivity(mActivity);
        } else {
            PlayMemoriesAuthManager.signIn(mActivity);
        }
    }
}
