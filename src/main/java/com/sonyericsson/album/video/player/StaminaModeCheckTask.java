/*
 * Pre-processing step that decides whether playback may start after a mode check. When the user
 * has not opted out of the notice and StaminaModeSetting.isEnabled reports the mode on, it shows
 * the notice dialog and passes the user's answer to the callback; otherwise it calls done(true) at
 * once.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.os.Bundle;

import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.player.StaminaModeNotifier.StaminaModeNotifierDialogListener;

/**
 * The Pre-processing task of checking stamina mode.
 */
class StaminaModeCheckTask implements IPreProcessTask {

    private final Activity mActivity;

    /**
     * Set only on the dialog path; the listener forwards the dialog answer through it.
     */
    private PreProcessTaskManager.PreProcessTaskCallback mCallback;

    private final StaminaModeNotifierDialogListener mStaminaModeNotifierListener =
            new StaminaModeNotifierDialogListener() {

                @Override
                public void onStartStaminaModePlayback(final boolean startUp) {
                    if (mCallback != null) {
                        mCallback.done(startUp);
                    }
                }
            };

    /**
     * Constructor
     * 
     * @param activity processing activity
     */
    StaminaModeCheckTask(final Activity activity) {
        mActivity = activity;
    }

    @Override
    public void preProcess(final PreProcessTaskManager.PreProcessTaskCallback callback) {
        // The opt-out flag is tested first, so the provider queries inside isEnabled are skipped
        // once the user has opted out.
        boolean showDialog = !UserSetting.getInstance(mActivity).isStaminaModeDialogNotShowAgain()
                && StaminaModeSetting.isEnabled(mActivity);
        if (showDialog) {
            mCallback = callback;
            StaminaModeNotifier.showStaminaModeNotifyDialog(
                    mActivity, mStaminaModeNotifierListener);
        } else if (callback != null) {
            callback.done(true);
        }
    }

    @Override
    public void saveState(final Bundle outState) {
        // no-op
    }

    @Override
    public void cancel() {
        // no-op
    }

}
