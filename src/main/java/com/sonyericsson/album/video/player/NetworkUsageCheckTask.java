package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.settings.NetworkUsageDialogFragment;

/**
 * Task to check necessity of showing dialog to confirm network usage.
 * This checks if it really needs to show dialog and shows it if needed.
 */
class NetworkUsageCheckTask implements IPreProcessTask {

    private final Activity mActivity;
    private PreProcessTaskManager.PreProcessTaskCallback mCallback;

    /**
     * Create task that checks network usage and show confirm dialog if not yet done.
     *
     * @param activity activity to show dialog.
     */
    NetworkUsageCheckTask(final Activity activity) {
        mActivity = activity;
    }

    @Override
    public void preProcess(final PreProcessTaskManager.PreProcessTaskCallback callback) {
        // The callback may be null. The dialog is then still shown, but its result is dropped.
        mCallback = callback;
        UserSetting userSetting = UserSetting.getInstance(mActivity);
        // The dialog is shown unless the user has both accepted and chosen not to be asked again.
        // Otherwise the task finishes at once with success.
        if (!userSetting.isNetworkUsageAccepted() || !userSetting.isNetworkUsageNotShowAgain()) {
            showNetworkUsageDialog();
        } else if (mCallback != null) {
            mCallback.done(true);
        }
    }

    @Override
    public void saveState(final Bundle instanceState) {
        // no state to save
    }

    /**
     * Does nothing, so an open dialog stays and can still report to the callback.
     */
    @Override
    public void cancel() {
    }

    private void showNetworkUsageDialog() {
        NetworkUsageDialogFragment dialog = NetworkUsageDialogFragment.newInstance(false);
        dialog.setOnClickListener(mNetworkUsageListener);
        dialog.setOnCancelListener(mNetworkUsageCancelListener);
        dialog.show(mActivity.getFragmentManager(), "NetworkUsageDialogFragment");
    }

    private final DialogInterface.OnClickListener mNetworkUsageListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (mCallback == null) {
                return;
            }

            // Only the positive button counts as consent. Any other button reports false.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mCallback.done(true);
            } else {
                mCallback.done(false);
            }
        }
    };

    private final DialogInterface.OnCancelListener mNetworkUsageCancelListener =
            new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            if (mCallback == null) {
                return;
            }
            // Cancelling the dialog also reports false, so every way of closing it finishes the
            // task.
            mCallback.done(false);
        }
    };
}
