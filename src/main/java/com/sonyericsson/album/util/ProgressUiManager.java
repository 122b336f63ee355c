/*
 * Shows and hides a progress overlay on a BaseActivity with timing rules: the overlay appears only
 * after a delay, stays up for at least a minimum time, and is never shown if dismissal arrives
 * first. Each public method forwards to a private Handler subclass that turns requests into
 * delayed messages and handles them on the thread whose looper it was built with, which the
 * annotations require to be the main thread. Three flags record whether a dismiss is wanted once
 * the minimum time passes, whether the overlay was actually shown, and whether it counts as
 * dismissed.
 */
package com.sonyericsson.album.util;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.sonyericsson.album.BaseActivity;
import com.sonyericsson.album.dialogs.DialogHelper;

/**
 * Manage Progress UI from UI thread.
 */
public class ProgressUiManager {
    /**
     * A 1 ms delay and 1 ms minimum duration make showProgressImmediately show the overlay on the
     * next message pass and allow its dismissal almost at once.
     */
    private static final int IMMEDIATELY_PROGRESS_OFFSET_TIME_MS = 1;
    private static final int IMMEDIATELY_PROGRESS_DURATION_TIME_MS = 1;
    /**
     * With the defaults, work that ends within 2 seconds never shows the overlay, and work that
     * runs longer keeps it visible for at least 1 second.
     */
    private static final int DEFAULT_PROGRESS_OFFSET_TIME_MS = 2_000;
    private static final int DEFAULT_PROGRESS_DURATION_TIME_MS = 1_000;
    private final ProgressHandler mHandler;

    @MainThread
    public ProgressUiManager(@NonNull final BaseActivity activity) {
        mHandler = new ProgressHandler(activity);
    }

    @MainThread
    public void scheduleShowProgress(final long longOffset, final long longDuration) {
        mHandler.scheduleShowProgress(longOffset, longDuration);
    }

    @MainThread
    public void scheduleShowProgress() {
        mHandler.scheduleShowProgress(DEFAULT_PROGRESS_OFFSET_TIME_MS, DEFAULT_PROGRESS_DURATION_TIME_MS);
    }

    @MainThread
    public void showProgressImmediately() {
        mHandler.scheduleShowProgress(IMMEDIATELY_PROGRESS_OFFSET_TIME_MS,
                IMMEDIATELY_PROGRESS_DURATION_TIME_MS);

    }

    @MainThread
    public void dismissProgressAfterExpired() {
        mHandler.dismissProgressAfterExpired();
    }

    @MainThread
    public void dismissProgress() {
        mHandler.dismissProgress();
    }

    @MainThread
    public boolean isShowing() {
        return mHandler.isShowing();
    }

    @MainThread
    public boolean isDismissed() {
        return mHandler.isDismissed();
    }

    /**
     * Maintain the timing of show and dismiss Progress.
     * This class handle Progress especially unless the Activity is resumed
     * in order to prevent from IllegalStateException because of "commit when activity is added".
     */
    private static class ProgressHandler extends Handler {
        private static final int MSG_SHOW_PROGRESS = 1;
        private static final int MSG_DISMISS_PROGRESS_IF_EXPIRED = 2;
        private static final int MSG_DISMISS_PROGRESS = 3;
        private final BaseActivity mActivity;
        private boolean mDismissAfterExpired;
        private boolean mShowing;
        /**
         * Starts true because nothing has been shown yet; MSG_SHOW_PROGRESS clears it and
         * doDismissProgress sets it again.
         */
        private boolean mDismissed = true;
        private static final long LOWER_LIMIT_TIME = 0L;

        private ProgressHandler(@NonNull final BaseActivity activity) {
            mActivity = activity;
        }

        /**
         * To schedule when Progress will be show.
         * @param longOffset
         * @param longDuration
         */
        private void scheduleShowProgress(final long longOffset, final long longDuration) {
            // longOffset is the delay before showing and longDuration the minimum time shown; a
            // negative value for either makes the call do nothing.
            if (longOffset < 0 || longDuration < 0) {
                return;
            }
            mDismissAfterExpired = false;
            // The duration travels as the message object, a boxed Long, so handleMessage can start
            // the minimum-time timer when the show fires.
            sendMessageDelayed(obtainMessage(MSG_SHOW_PROGRESS, longDuration), longOffset);
        }

        /**
         * Dismiss the Progress UI after expired time.
         */
        private void dismissProgressAfterExpired() {
            mDismissAfterExpired = true;
            // Example with defaults: called at 1.5 s, the pending show is removed and nothing
            // appears; called at 2.5 s, the expiry message due at 3 s is still queued, so the
            // method returns and that message dismisses; called after 3 s, the dismiss is sent
            // now.
            if (hasMessages(MSG_SHOW_PROGRESS)) {
                removeMessages(MSG_SHOW_PROGRESS);
            } else {
                if (hasMessages(MSG_DISMISS_PROGRESS_IF_EXPIRED)) {
                    return;
                }
                sendEmptyMessage(MSG_DISMISS_PROGRESS);
            }
        }

        /**
         * Dismisses the Progress UI immediately.
         */
        private void dismissProgress() {
            // Clearing both pending messages ensures neither a late show nor the expiry check runs
            // after this immediate dismiss.
            mDismissAfterExpired = false;
            removeMessages(MSG_SHOW_PROGRESS);
            removeMessages(MSG_DISMISS_PROGRESS_IF_EXPIRED);
            sendEmptyMessage(MSG_DISMISS_PROGRESS);
        }

        private boolean isDismissed() {
            return mDismissed;
        }

        private boolean isShowing() {
            return mShowing;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    mDismissed = false;
                    // The dialog is shown only when the activity allows fragment transactions;
                    // otherwise mShowing stays false while mDismissed is still cleared.
                    if (mActivity.isFragmentTransactionAllowed()) {
                        mShowing = true;
                        final long expiredTime = (long) msg.obj >= LOWER_LIMIT_TIME
                                ? (long) msg.obj : LOWER_LIMIT_TIME;
                        DialogHelper.showProgressOverlay(mActivity);
                        // When this fires, the overlay is dismissed only if
                        // dismissProgressAfterExpired has already set the flag.
                        sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS_IF_EXPIRED, expiredTime);
                    }
                    break;
                case MSG_DISMISS_PROGRESS_IF_EXPIRED:
                    if (mDismissAfterExpired) {
                        sendEmptyMessage(MSG_DISMISS_PROGRESS);
                    }
                    break;
                case MSG_DISMISS_PROGRESS:
                    doDismissProgress();
                    break;
                default:
                    break;
            }
        }

        private void doDismissProgress() {
            mDismissAfterExpired = false;
            mDismissed = true;
            if (mActivity.isFragmentTransactionAllowed()) {
                mShowing = false;
                DialogHelper.dismissDialogByFragmentTag(mActivity, "progress_overlay");
            }
        }
    }
}
