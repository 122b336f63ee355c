package com.sonyericsson.album.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.sonyericsson.album.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Utility methods for setting split screen related height of the album
 * layout.
 * 
 */
public class SplitScreenLayoutUtils {

    /**
     * Preference key in "AlbumPrefsFile" under which the height is stored. Load and save use the
     * same key.
     */
    private static final String SPLIT_SCREEN_LAYOUT_HEIGHT =
            "split_screen_layout_height";

    /**
     * A single worker thread runs load and save tasks in the order they are queued, so a save
     * queued after a load sees the loaded height. A load must be queued before any save, because
     * the save task waits on this same thread for the loaded flag.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();
    private static final Object LOAD_LOCK = new Object();
    /**
     * Set once by the load task and never cleared. Readers wait until it is true.
     */
    private static volatile boolean sSettingsLoaded = false;
    private static volatile int sSplitScreenLayoutHeight;

    /**
     * Get the split screen layout height if loaded.
     * This method blocks until the height is retrieved.
     *
     * @return Split screen layout height
     */
    public static int getSplitScreenLayoutHeight() {
        // Waits on LOAD_LOCK until the load task sets the flag and calls notifyAll. The loop
        // handles spurious wakeups. An interrupt ends the wait early, and the current field value
        // is returned.
        synchronized (LOAD_LOCK) {
            try {
                while (!sSettingsLoaded) {
                    LOAD_LOCK.wait();
                }
            } catch (InterruptedException ex) {
                // Assume settings loaded
            }
        }
        return sSplitScreenLayoutHeight;
    }

    /**
     * Set split screen layout height.
     * This method will block until height is retrieved.
     *
     * @param height Layout height
     */
    private static void setSplitScreenLayoutHeight(int height) {
        synchronized (LOAD_LOCK) {
            try {
                while (!sSettingsLoaded) {
                    LOAD_LOCK.wait();
                }
            } catch (InterruptedException ex) {
                // Assume settings loaded
            }
        }
        sSplitScreenLayoutHeight = height;
    }

    /**
     * Toggle height of the viewing layout between maximized and minimized split screen layout.
     * Method will recompute the layout after the changes
     *
     * @param activity Activity attached to the layout
     * @return Current height after change
     */
    public static int toggleViewImageLayoutHeight(Activity activity) {
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so full height is the default result.
        int height = -1;
        if (activity != null) {
            ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_root);
            if (layout != null) {
                ViewGroup.LayoutParams p = layout.getLayoutParams();
                int halfHeight = activity.getResources()
                        .getDimensionPixelOffset(R.dimen.main_layout_height_half);
                // A height above half, or full height, becomes half. Anything else goes back to
                // full. With a half height of 400 px, 800 or MATCH_PARENT gives 400, and 400 gives
                // -1.
                if (p.height > halfHeight
                        || p.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    height = halfHeight;
                }
                p.height = height;
                // Kept so doPrepareMenu and the save task see the new height. This call waits for
                // the load first.
                setSplitScreenLayoutHeight(height);
                // request layout update.
                layout.requestLayout();
            }
        }
        return height;
    }

    /**
     * Convenience method to set height to MATCH_PARENT
     *
     * @param activity Activity attached to the layout
     */
    public static void resetLayout(Activity activity) {
        if (activity != null) {
            ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_root);
            if (layout != null) {
                ViewGroup.LayoutParams p = layout.getLayoutParams();
                // Only the layout changes. The stored height stays, so
                // setViewImageLayoutHeightFromSetting can restore it later.
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layout.requestLayout();
            }
        }
    }

    /**
     * Set current fullscreen layout based on previous user selection.
     *
     * @param activity Activity attached to the layout
     */
    public static void setViewImageLayoutHeightFromSetting(
                                                    Activity activity) {

        if (activity != null) {
            ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_root);
            if (layout != null) {
                ViewGroup.LayoutParams p = layout.getLayoutParams();
                // Waits until the load task has finished.
                p.height = getSplitScreenLayoutHeight();
                layout.requestLayout();
            }
        }
    }

    /**
     * Load the split screen layout height from preferences.
     *
     * @param context The application context
     */
    public static void loadSplitScreenLayoutHeight(final Context context) {
        sExecutor.execute(new Runnable() {
            public void run() {
                int halfHeight = context.getResources()
                        .getDimensionPixelOffset(R.dimen.main_layout_height_half);
                // With no saved value, the height defaults to the half layout height.
                sSplitScreenLayoutHeight = context.getSharedPreferences(
                        "AlbumPrefsFile", 0)
                        .getInt(SPLIT_SCREEN_LAYOUT_HEIGHT, halfHeight);
                // settings loaded, release lock
                synchronized (LOAD_LOCK) {
                    // Set and notified under the lock, so a waiter cannot miss the wakeup between
                    // checking the flag and calling wait.
                    sSettingsLoaded = true;
                    LOAD_LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Save the split screen layout height to preferences.
     *
     * @param context The application context
     */
    public static void saveSplitScreenLayoutHeight(final Context context) {
        sExecutor.execute(new Runnable() {
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "AlbumPrefsFile", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Runs on the worker thread and waits there for the load task.
                editor.putInt(SPLIT_SCREEN_LAYOUT_HEIGHT, getSplitScreenLayoutHeight());
                editor.commit();
            }
        });
    }
}
