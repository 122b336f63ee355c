package com.sonyericsson.album.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers of the album screens: keeping the screen on while something plays and hiding
 * the navigation bar while the grid or fullscreen views take the whole screen.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Keeps the screen on while the given view is shown.
     *
     * @param view the view whose window shall stay on, may be null
     */
    public static void keepScreenOn(View view) {
        if (view != null) {
            view.setKeepScreenOn(true);
        }
    }

    /**
     * Lets the screen turn off again after {@link #keepScreenOn(View)}.
     *
     * @param view the view that kept the screen on, may be null
     */
    public static void clearKeepScreenOn(View view) {
        if (view != null) {
            view.setKeepScreenOn(false);
        }
    }

    /**
     * Adds or clears the keep-screen-on flag of the activity's window.
     *
     * @param activity the activity whose window is changed, may be null
     * @param enable true to keep the screen on, false to let it turn off
     */
    public static void enableKeepScreenOn(Activity activity, boolean enable) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        if (enable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Hides the navigation bar of the activity, keeping the other system ui flags.
     *
     * @param activity the activity whose navigation bar is hidden
     */
    public static void hideNavigationBar(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        BarUtils.hideNavigationBar(activity.getWindow().getDecorView(), false);
    }

    /**
     * Shows the navigation bar again after {@link #hideNavigationBar(Activity)}.
     *
     * @param activity the activity whose navigation bar is shown
     */
    public static void showNavigationBar(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        BarUtils.showNavigationBar(activity.getWindow().getDecorView());
    }
}
