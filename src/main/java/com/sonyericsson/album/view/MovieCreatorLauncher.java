/*
 * Starts the movie creator from the given activity, answers false to returnToHomeView, and begins
 * movie creator screen tracking after a successful start.
 */
package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.IntentHelper;

public class MovieCreatorLauncher extends BaseActivityLauncher {

    /**
     * {@inheritDoc}
     */
    public MovieCreatorLauncher(Activity activity) {
        super(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean returnToHomeView() {
        return false;
    }

    @Override
    void launchActivity() {
        // Tracking is skipped when startMovieCreator returns false, so a failed start records no
        // screen.
        if (IntentHelper.startMovieCreator(mActivity)) {
            IddScreenTracker.startTrackingScreen(Screen.MOVIE_CREATOR);
        }
    }
}
