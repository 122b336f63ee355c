/*
 * Locks the activity into the orientation opposite the current one, and later releases that lock
 * once the device is physically turned to match, while following the system auto-rotate setting.
 * requestOrientation sets the lock, setOrientationDegree chooses the target angle, and
 * startOnOrientationEventListener watches the sensor until the angle falls within range, then
 * clears the requested orientation. A content observer on the auto-rotate setting drops the lock
 * when auto-rotate turns on, and only stops the listener when it turns off. destroy must be called
 * to unregister that observer.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;

class ScreenRotateController {

    private final Activity mActivity;
    private final Uri mAutoRotateUri;
    private OrientationEventListener mOrientationEventListener;
    private int mOrientationDegree;

    /**
     * new Handler() binds to the looper of the thread that creates this object, so construction
     * must happen on a thread with a looper, and onChange runs on that thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAutoRotate()) {
                deactivate();
            } else {
                stopOnOrientationEventListener();
            }
        }
    };

    /**
     * @param activity the activity is used for rotation.
     */
    ScreenRotateController(Activity activity) {
        if (activity == null){
            throw new IllegalArgumentException("args must not be null.");
        }

        mActivity = activity;
        mAutoRotateUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);

        // Registration is skipped when the setting has no uri, and destroy applies the same check
        // before unregistering.
        if (mAutoRotateUri != null) {
            mActivity.getContentResolver()
                    .registerContentObserver(mAutoRotateUri, true, mObserver);
        }
    }

    /** Destruction processing. */
    void destroy() {
        if (mAutoRotateUri != null) {
            mActivity.getContentResolver().unregisterContentObserver(mObserver);
        }
        deactivate();
    }

    /** @return if auto rotation setting is ON, it returns true else returns false. */
    boolean isAutoRotate() {
        try {
            if (Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.w("Accelerometer rotation not found. " + e.toString());
            return true;
        }
    }

    /** Start orientation event listening. */
    void startOnOrientationEventListener() {
        if (mOrientationEventListener == null) {
            createOrientationEventListener();
        }
        // The listener can disable itself after a match without being cleared, in which case the
        // same instance is enabled again here.
        mOrientationEventListener.enable();
    }

    /** Stop orientation event listening. */
    void stopOnOrientationEventListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

    /**
     * Lock screen rotation in the orientation other than the current one.
     */
    void requestOrientation() {
        int orientation;
        // Requests the sensor-driven variant of the opposite orientation, for example sensor
        // portrait while landscape is shown.
        int currentOrientation = mActivity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        mActivity.setRequestedOrientation(orientation);
    }

    /**
     * Release screen rotation locking.
     */
    void deactivate() {
        stopOnOrientationEventListener();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * @param orientation the view orientation.
     */
    void setOrientationDegree(int orientation) {
        // Tablets and phones use swapped targets: a tablet in portrait aims at 90 degrees and a
        // phone in portrait at 0. Orientations other than portrait or landscape keep the previous
        // value, which starts at 0.
        if (DeviceProperty.isTablet(mActivity.getResources())) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mOrientationDegree = 90;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mOrientationDegree = 0;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mOrientationDegree = 0;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mOrientationDegree = 90;
            }
        }
    }

    private void createOrientationEventListener() {
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            private static final int THRESHOLD = 180;
            private static final int ACCEPTABLE_RANGE = 10;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Readings above 180 are folded down by 180, so 270 becomes 90 and both opposite
                // tilts compare against the same target.
                if (orientation > THRESHOLD) {
                    orientation -= THRESHOLD;
                }

                // With a target of 90 and a reading of 95, the difference of 5 is under 10, so the
                // lock is released and the listener disables itself.
                if (checkOrientation(orientation, mOrientationDegree, ACCEPTABLE_RANGE)) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    disable();
                }
            }

            private boolean checkOrientation(int current, int orientationDegree, int acceptableRange) {
                return Math.abs(current - orientationDegree) < acceptableRange;
            }
        };
    }
}
