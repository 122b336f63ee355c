/*
 * Tracks the primary display and an optional secondary display, re-reading their real metrics
 * whenever a size is requested rather than caching them. On a scalable display, the primary width
 * and height are replaced by the physical display size. setSecondaryDisplay stores the secondary
 * display and notifies listeners only when the availability flag changes. The maximum and minimum
 * sizes are chosen by comparing pixel areas, and the secondary display counts only while that flag
 * is set. Each getter returns a shared Point field that later calls overwrite.
 */
package com.sonyericsson.album.fullscreen.display;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.ScalableDisplayUtils;

import java.util.ArrayList;

/**
 * Access point for accessing information about secondary displays.
 */
public class DisplayInfo {
    private static final boolean SIMULATE_4K_LARGE = false;

    private static final Point LARGE_4K = new Point(5120, 3200);
    private static final Point SMALL_4K = new Point(3840, 2160);

    private static final Point SIMULATE_4K_SIZE = SMALL_4K;

    /**
     * Set from the defaultDisplayAvailable argument, not from whether a secondary Display object
     * was passed, so it can be true while mSecondaryDisplay is null.
     */
    private boolean mHasSecondaryDisplay;

    private final DisplayMetrics mPrimaryDisplayMetrics = new DisplayMetrics();
    private final DisplayMetrics mSecondaryDisplayMetrics = new DisplayMetrics();

    /**
     * These Points are returned directly to callers, so every caller sees the same instance, and
     * its values change on the next call to a getter.
     */
    private final Point mPrimaryDisplaySize = new Point();
    private final Point mSecondaryDisplaySize = new Point();
    private final Point mMaxDisplaySize = new Point();
    private final Point mMinDisplaySize = new Point();

    private final ArrayList<Listener> mListeners = new ArrayList<>();

    private Display mSecondaryDisplay;

    private final Display mPrimaryDisplay;
    private boolean mDisplayScaled = false;

    private final Context mContext;

    /**
     * The constructor.
     *
     * @param context The context.
     */
    public DisplayInfo(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Only the application context is stored, so a passed Activity is not held after the
        // constructor returns.
        mContext = context.getApplicationContext();
        mDisplayScaled = ScalableDisplayUtils.hasScalableDisplay(mContext);
        mPrimaryDisplay = windowManager.getDefaultDisplay();
        // Fills the primary metrics at construction so the primary fields hold real values before
        // any getter runs.
        updatePrimaryMetrics();
    }

    /**
     * Sets the secondary display.
     *
     * @param secondaryDisplay The secondary display.
     * @param defaultDisplayAvailable True if a default secondary display is available.
     */
    public void setSecondaryDisplay(Display secondaryDisplay, boolean defaultDisplayAvailable) {
        // The previous flag is kept so that listeners fire only on a real change of availability,
        // not on every call.
        boolean hadSecondaryDisplay = mHasSecondaryDisplay;
        mHasSecondaryDisplay = defaultDisplayAvailable;
        mSecondaryDisplay = secondaryDisplay;
        // Passing null leaves the old secondary metrics in place until a getter calls
        // updateSecondaryMetrics, which then zeroes them.
        if (secondaryDisplay != null) {
            updateSecondaryMetrics();
        }

        if (mHasSecondaryDisplay != hadSecondaryDisplay) {
            // Iterates over a copy, so a listener can add or remove listeners inside
            // onDisplayChange without a ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onDisplayChange();
            }
        }
    }

    /**
     * Gets the secondary display.
     *
     * @return The secondary display.
     */
    public Display getSecondaryDisplay() {
        return mSecondaryDisplay;
    }

    /**
     * Returns whether there is a secondary display or not.
     *
     * @return True if there is a secondary display.
     */
    public boolean hasSecondaryDisplay() {
        return mHasSecondaryDisplay;
    }

    /**
     * Gets the maximum display size.
     *
     * @return The maximum display size.
     */
    public Point getMaxDisplaySize() {
        // Both displays are re-read before comparing, so the result reflects current metrics
        // rather than those from construction.
        updatePrimaryMetrics();
        updateSecondaryMetrics();
        updateMinMaxDisplaySize();
        return mMaxDisplaySize;
    }

    /**
     * Get primary display size.
     *
     * @return The primary display size.
     */
    public Point getPrimaryDisplaySize() {
        updatePrimaryMetrics();
        return mPrimaryDisplaySize;
    }

    /**
     * Get secondary display size.
     *
     * @return The secondary display size.
     */
    public Point getSecondaryDisplaySize() {
        updateSecondaryMetrics();
        return mSecondaryDisplaySize;
    }

    /**
     * Gets the minimum display size.
     *
     * @return The minimum display size.
     */
    public Point getMinDisplaySize() {
        updatePrimaryMetrics();
        updateSecondaryMetrics();
        updateMinMaxDisplaySize();
        return mMinDisplaySize;
    }

    /**
     * Add a listener for display changes.
     *
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a listener for display changes.
     *
     * @param listener The listener.
     */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void updatePrimaryMetrics() {
        getMetrics(mPrimaryDisplay, mPrimaryDisplayMetrics);
        // Only widthPixels and heightPixels are overridden; density and dpi fields keep the values
        // from getRealMetrics.
        if (mDisplayScaled) {
            Point physicalDisplaySize = new Point();
            ScalableDisplayUtils.getPhysicalDisplaySize(mContext, physicalDisplaySize);
            mPrimaryDisplayMetrics.widthPixels = physicalDisplaySize.x;
            mPrimaryDisplayMetrics.heightPixels = physicalDisplaySize.y;
        }
        mPrimaryDisplaySize.set(mPrimaryDisplayMetrics.widthPixels,
                mPrimaryDisplayMetrics.heightPixels);
    }

    private void updateSecondaryMetrics() {
        if (mSecondaryDisplay != null) {
            getMetrics(mSecondaryDisplay, mSecondaryDisplayMetrics);
            Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Actual external display resolution: "
                    + mSecondaryDisplayMetrics.widthPixels + " x "
                    + mSecondaryDisplayMetrics.heightPixels);
            Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "External display dpi: "
                    + mSecondaryDisplayMetrics.xdpi + " x "
                    + mSecondaryDisplayMetrics.ydpi);
        } else {
            // With no secondary display, the metrics are zeroed so the secondary size reports 0 x
            // 0 instead of stale values.
            mSecondaryDisplayMetrics.widthPixels = 0;
            mSecondaryDisplayMetrics.heightPixels = 0;
        }
        mSecondaryDisplaySize.x = mSecondaryDisplayMetrics.widthPixels;
        mSecondaryDisplaySize.y = mSecondaryDisplayMetrics.heightPixels;
    }

    private void getMetrics(Display display, DisplayMetrics metrics) {
        display.getRealMetrics(metrics);
    }

    private void updateMinMaxDisplaySize() {
        // Both extremes start at the primary size, so with no secondary display, or with equal
        // areas, max and min are both the primary size.
        mMaxDisplaySize.x = mPrimaryDisplayMetrics.widthPixels;
        mMaxDisplaySize.y = mPrimaryDisplayMetrics.heightPixels;
        mMinDisplaySize.x = mPrimaryDisplayMetrics.widthPixels;
        mMinDisplaySize.y = mPrimaryDisplayMetrics.heightPixels;
        if (mHasSecondaryDisplay) {
            // Areas are compared in pixels with int multiplication. For example, a 3840 x 2160
            // secondary gives 8294400 against 2073600 for a 1080 x 1920 primary, so the secondary
            // becomes the maximum and the primary stays the minimum.
            int primaryDisplayArea = mPrimaryDisplayMetrics.widthPixels
                    * mPrimaryDisplayMetrics.heightPixels;
            int secondaryDisplayArea = mSecondaryDisplayMetrics.widthPixels
                    * mSecondaryDisplayMetrics.heightPixels;
            if (secondaryDisplayArea > primaryDisplayArea) {
                mMaxDisplaySize.x = mSecondaryDisplayMetrics.widthPixels;
                mMaxDisplaySize.y = mSecondaryDisplayMetrics.heightPixels;
            }
            // If the flag is set but no Display was given, the secondary area is 0, so the minimum
            // becomes 0 x 0.
            if (secondaryDisplayArea < primaryDisplayArea) {
                mMinDisplaySize.x = mSecondaryDisplayMetrics.widthPixels;
                mMinDisplaySize.y = mSecondaryDisplayMetrics.heightPixels;
            }
        }
    }

    /**
     *
     * Listener for display changes.
     */
    public interface Listener {

        /**
         * Called when a display change has occurred.
         */
        public void onDisplayChange();

    }

}
