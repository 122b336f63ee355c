package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Surface;

/**
 * Listen for device display changes and forward the results to {@link ScapeModeChangeListener}.
 */
public class ScapeModeHelper {
    private final Activity mActivity;
    private final DisplayManager mDisplayManager;
    private ScapeModeChangeListener mScapeModeChangeListener;

    private int mDisplayOrientation;

    /**
     * Orientation is polled from the default display on every change event, whatever displayId is
     * reported.
     */
    private final DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            int newDisplayOrientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // The cache is kept current even when notifications are off.
            if (!SeascapeModeUtil.isSeascapeModeEnabled()) {
                // Cache the latest displayOrientation before leaving this method
                mDisplayOrientation = newDisplayOrientation;
                return;
            }
            boolean isLandscapeToSeascape = mDisplayOrientation == Surface.ROTATION_90
                    && newDisplayOrientation == Surface.ROTATION_270;
            boolean isSeascapeToLandscape = mDisplayOrientation == Surface.ROTATION_270
                    && newDisplayOrientation == Surface.ROTATION_90;

            // Only a direct flip between ROTATION_90 and ROTATION_270 notifies. A path through
            // another rotation, such as 90 to 0 to 270, does not.
            if (isLandscapeToSeascape || isSeascapeToLandscape) {
                if (mScapeModeChangeListener != null) {
                    mScapeModeChangeListener.onScapeModeChanged();
                }
            }

            // Cache the latest displayOrientation before leaving this method
            mDisplayOrientation = newDisplayOrientation;
        }
    };

    /**
     * Constructor, initialize the object based on the current device window/screen state.
     * Registers for device screen/window changes.
     *
     * @param activity context
     */
    public ScapeModeHelper(@NonNull Activity activity) {
        mActivity = activity;
        // Seeds the cache so that the first display change can already be compared.
        mDisplayOrientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        mDisplayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        // Handler() binds to the calling thread's Looper. Construct on a Looper thread; callbacks
        // run there.
        mDisplayManager.registerDisplayListener(mDisplayListener, new Handler());
    }

    /**
     * Register a {@link ScapeModeChangeListener} for receiving events when certain
     * configuration changes are detected and acted upon.
     *
     * @param scapeModeChangeListener the listener that listens for changes.
     */
    public void setScapeModeChangeListener(ScapeModeChangeListener scapeModeChangeListener) {
        mScapeModeChangeListener = scapeModeChangeListener;
    }

    /**
     * Release {@link ScapeModeChangeListener} and display listener.
     */
    public void destroy() {
        mScapeModeChangeListener = null;
        // Must be called to stop display callbacks, which hold a reference to the Activity.
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }

    /**
     * Returns the current display's orientation.
     * {@see android.view.Display.Rotation} for more info.
     *
     * @return the current orientation of the display.
     */
    public int getCurrentDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Interface that handles callbacks for Scape Mode changes.
     */
    public interface ScapeModeChangeListener {

        /**
         * Called when the landscape display rotation direction changes,
         * i.e. the display is switching from {@link Surface#ROTATION_90}
         * to {@link Surface#ROTATION_270} and vice versa.
         */
        void onScapeModeChanged();
    }
}
