/*
 * Shows a progress overlay only for work that lasts longer than 500 ms. startProgress schedules
 * the overlay to appear after that delay. stopProgress cancels a pending show and dismisses an
 * overlay that is already visible, so quick work never flashes a dialog.
 */
package com.sonyericsson.album.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.util.AmazonDialogHelper;

public class DelayedShownProgress {
    private final Activity mActivity;

    private static final int PROGRESS_SHOWN_THRESHOLD_MS = 500;
    /**
     * The no-argument Handler posts to the looper of the thread that built this object.
     */
    private Handler mHandler = new Handler();
    private DialogFragment mProgressDialog = null;

    private Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            mProgressDialog = AmazonDialogHelper.showProgressOverlay(mActivity);
        }
    };

    public DelayedShownProgress(@NonNull Activity activity) {
        mActivity = activity;
    }

    private void hideProgress() {
        // A cancel that runs before the delay ends prevents the overlay from appearing at all.
        mHandler.removeCallbacks(mProgressTask);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgress() {
        // Removing the pending task first means a repeated start restarts the 500 ms wait and
        // never queues two overlays.
        mHandler.removeCallbacks(mProgressTask);
        mHandler.postDelayed(mProgressTask, PROGRESS_SHOWN_THRESHOLD_MS);
    }

    public void startProgress() {
        showProgress();
    }

    public void stopProgress() {
        hideProgress();
    }
}
