package com.sonyericsson.album.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.sonyericsson.album.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A convenience class to handle custom layout size when in windowing mode.
 */
public class DualScreenLayoutUtils {

    /**
     * <p>
     * {@value #DUAL_SCREEN_LAYOUT_HEIGHT}
     * </p>
     *
     * The preference key that stores the dual screen layout height.
     */
    private static final String DUAL_SCREEN_LAYOUT_HEIGHT = "dual_screen_layout_height";
    /**
     * Volatile because the loader thread writes it without holding LOAD_LOCK.
     */
    private static volatile int sDualScreenLayoutHeight;

    /**
     * A single thread runs load and save tasks in the order they are submitted.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();
    private static final Object LOAD_LOCK = new Object();
    /**
     * Set true once and never reset; a later load only overwrites the height.
     */
    private static volatile boolean sSettingsLoaded = false;

    /**
     * Retrieves the stored dual screen layout height.
     * <p>
     * <b>NB</b> The preference is loaded asynchronously, so make sure the settings have been
     * preloaded before calling the method or it will block until the background loading has
     * finished.
     * </p>
     *
     * @return The previously stored dual screen layout height or the main_layout_height_half
     *         dimension if no such setting has been saved.
     * @see #loadDualScreenLayoutHeight(Context)
     */
    public static int getDualScreenLayoutHeight() {
        // Blocks until a loadDualScreenLayoutHeight task has run; if none was ever submitted, it
        // waits until interrupted.
        synchronized (LOAD_LOCK) {
            try {
                while (!sSettingsLoaded) {
                    // wait releases LOAD_LOCK so the loader can set the flag and notify.
                    LOAD_LOCK.wait();
                }
            } catch (InterruptedException e) {
                /*
                 * Interrupted while waiting for the settings to be loaded; the current value is
                 * used.
                 */
            }
            // After an interrupt this may be the unloaded value, 0.
            return sDualScreenLayoutHeight;
        }
    }

    /**
     * Sets the dual screen layout height.
     * <p>
     * <b>NB</b> The setting is loaded asynchronously, so make sure the settings have been
     * preloaded before calling the method or it will block until the background loading has
     * finished.
     * </p>
     * @param height The height to store.
     * @see #loadDualScreenLayoutHeight(Context)
     */
    private static void setDualScreenLayoutHeight(int height) {
        // Waiting for the load means the loaded value can no longer overwrite the height set here.
        synchronized (LOAD_LOCK) {
            try {
                while (!sSettingsLoaded) {
                    LOAD_LOCK.wait();
                }
            } catch (InterruptedException e) {
                /*
                 * Interrupted while waiting for the settings to be loaded; the height is set
                 * anyway.
                 */
            }
            sDualScreenLayoutHeight = height;
        }
    }

    /**
     * Changes the layout to custom size or back to fullscreen.
     *
     * @param activity The activity that should be resized.
     * @return The screen height fraction. -1 means fullscreen or that no layout was found.
     */
    public static int toggleViewImageLayoutHeight(Activity activity) {
        int screenHeightFraction = ViewGroup.LayoutParams.MATCH_PARENT;
        if (null != activity) {
            ViewGroup rootView = (ViewGroup)activity.findViewById(R.id.main_root);
            if (null != rootView) {
                ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                Resources res = activity.getResources();
                int result = res.getDimensionPixelOffset(R.dimen.main_layout_height_half);
                // Taller than half, or MATCH_PARENT, switches to half height; anything else
                // switches to full screen, including WRAP_CONTENT (-2).
                if (lp.height > result || lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    screenHeightFraction = result;
                } else {
                    screenHeightFraction = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                lp.height = screenHeightFraction;
                // Only kept in memory; saveDualScreenLayoutHeight persists it. This can block the
                // caller until loading has finished.
                setDualScreenLayoutHeight(screenHeightFraction);
                rootView.requestLayout();
            }
        }
        return screenHeightFraction;
    }

    /**
     * Resets to layout to fullscreen.
     * @param activity The activity that should be reset.
     */
    public static void resetLayout(Activity activity) {
        if (null != activity) {
            ViewGroup rootView = (ViewGroup)activity.findViewById(R.id.main_root);
            if (null != rootView) {
                ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                // The stored height is left unchanged, so setViewImageLayoutHeightFromSetting
                // restores the toggled size.
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT; // Return to fullscreen
                rootView.requestLayout();
            }
        }
    }

    /**
     * Sets correct layout height on the <code>activity</code> according to the stored setting.
     * <p>
     * <b>NB</b> The setting is loaded asynchronously, so make sure the settings have been
     * preloaded before calling the method or it will block until the background loading has
     * finished.
     * </p>
     *
     * @param activity The activity that should be reset.
     * <br>
     *            {@link #getDualScreenLayoutHeight()}
     * <br>
     *            {@link #loadDualScreenLayoutHeight(Context)}
     */
    public static void setViewImageLayoutHeightFromSetting(Activity activity) {
        if (null != activity) {
            ViewGroup rootView = (ViewGroup)activity.findViewById(R.id.main_root);
            if (null != rootView) {
                ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                int result = DualScreenLayoutUtils.getDualScreenLayoutHeight();
                lp.height = result;
                rootView.requestLayout();
            }
        }
    }

    /**
     * Loads the dual screen layout height asynchronously from shared preferences.
     * <p>
     * The values should be preloaded as soon as possible (preferably when activities are created)
     * so that the values are available when necessary.
     *
     * @param context Any context.
     * @see #getDualScreenLayoutHeight()
     * @see #saveDualScreenLayoutHeight(Context)
     */
    public static void loadDualScreenLayoutHeight(final Context context) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Resources res = context.getResources();
                // Half height is the default when no value has been saved.
                int result = res.getDimensionPixelOffset(R.dimen.main_layout_height_half);
                sDualScreenLayoutHeight = context
                        .getSharedPreferences("AlbumPrefsFile", Context.MODE_PRIVATE)
                        .getInt(DUAL_SCREEN_LAYOUT_HEIGHT, result);

                // The flag is set and waiters are notified under the lock, so a waiter cannot miss
                // the wakeup between its check and its wait.
                synchronized (LOAD_LOCK) {
                    sSettingsLoaded = true;
                    LOAD_LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Saves the dual screen layout height asynchronously to shared preferences.
     * <p>
     * <b>NB</b> This method should be called on certain occasions to ensure the data is persistent.
     * (for example, when changing the dual screen resize setting or when the activity is about to
     * be destroyed).
     *
     * @param context Any context.
     * @see #getDualScreenLayoutHeight()
     * @see #loadDualScreenLayoutHeight(Context)
     */
    public static void saveDualScreenLayoutHeight(final Context context) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "AlbumPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // This runs on the executor thread. A load must already be queued or done, or this
                // blocks that thread and every task behind it.
                editor.putInt(DUAL_SCREEN_LAYOUT_HEIGHT, getDualScreenLayoutHeight());
                // commit writes synchronously, which is fine off the UI thread.
                editor.commit();
            }
        });
    }
}
