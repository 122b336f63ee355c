/*
 * Gates a download behind an introduction dialog that the user can opt out of with a checkbox.
 * start reads the stored opt-out flag and either completes at once or shows the dialog. The
 * positive button saves the settings and completes. The negative button, a back-press cancel and
 * an external stop all go through stopAction, which calls onCancel and dismisses the dialog.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * Action for introduction.
 *
 */
public class IntroductionAction extends BaseAction {
    /**
     * Settings key for the opt-out flag; it is read with a default of false, so the dialog shows
     * until the user ticks the box and confirms.
     */
    private static final String SETTING_KEY = "download_introduction_message_dontshow";

    private AlertDialogFragment mDialog;

    private AmazonSettings mSettings;

    /**
     * Create new IntroductionAction
     *
     * @param callback ActionCallback object
     * @param activity Activity object
     */
    public IntroductionAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    public void start() {
        Logger.d("start()");
        startAction();
    }

    @Override
    public void stop() {
        stopAction();
    }

    @Override
    protected void handleActionMessage(Message msg) {

    }

    private void startAction() {
        mSettings = new AmazonSettings(mActivity.getApplicationContext());
        boolean isDontShow = mSettings
                .get(SETTING_KEY, new BooleanValue(false)).get();
        if (!isDontShow) {
            showIntroductionDialog();
        } else {
            // Opted out: completes synchronously inside start(), with no dialog and no result
            // data.
            mCallback.onComplete(null, null);
        }
    }

    private void stopAction() {
        mCallback.onCancel();
        // A destroyed activity's dialog is skipped; dismissAllowingStateLoss avoids the exception
        // a normal dismiss throws after the activity has saved its state.
        if (!mActivity.isDestroyed()) {
            mDialog.dismissAllowingStateLoss();
        }
    }

    private void showIntroductionDialog() {
        mDialog = AmazonDialogHelper.showDownloadIntroductionDialog(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() is called only on this button, after setNeverShow has staged the
                        // flag on each toggle, and before the dialog closes and the flow
                        // continues.
                        applyNeverShow();
                        mDialog.dismiss();
                        mCallback.onComplete(null, null);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopAction();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stopAction();
                    }
                },
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setNeverShow(isChecked);
                    }
                });
    }

    private void setNeverShow(boolean isChecked) {
        BooleanValue val = new BooleanValue(isChecked);
        // Called on every checkbox toggle with the current state, so the last toggle's value is
        // the one staged.
        mSettings.set(SETTING_KEY, val, false);
    }

    private void applyNeverShow() {
        mSettings.apply();
    }
}
