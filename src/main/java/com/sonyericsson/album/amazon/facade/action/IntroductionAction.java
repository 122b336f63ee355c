/*
 * Shows a download introduction dialog unless the "download_introduction_message_dontshow" setting
 * is true; in that case start() completes at once. The dialog's checkbox writes its state into the
 * AmazonSettings object that startAction creates, and only the positive button calls apply on it
 * before completing. The negative button, a cancelled dialog and an outside stop() all end with
 * onCancel.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.settings.BooleanValue;

public class IntroductionAction extends BaseAction {
    private AmazonSettings mSettings;
    private AlertDialogFragment mDialog;

    public IntroductionAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleActionMessage(Message msg) {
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

    private void startAction() {
        // mSettings is created here and is later used by the checkbox and the positive button, so
        // the dialog must be shown through this method.
        mSettings = new AmazonSettings(mActivity.getApplicationContext());
        if (!mSettings.get("download_introduction_message_dontshow", new BooleanValue(false)).get()) {
            showIntroductionDialog();
        } else {
            mCallback.onComplete(null, null);
        }
    }

    private void stopAction() {
        // The cancel callback runs before the dialog is dismissed. Dismissal is skipped once the
        // activity is destroyed.
        mCallback.onCancel();
        if (mDialog != null && !mActivity.isDestroyed()) {
            mDialog.dismissAllowingStateLoss();
        }
    }

    private void showIntroductionDialog() {
        mDialog = AmazonDialogHelper.showDownloadIntroductionDialog(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyNeverShow();
                        // dismiss() is called directly here, while stopAction uses
                        // dismissAllowingStateLoss.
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
                        // Each toggle overwrites the stored value with the checkbox's current
                        // state.
                        setNeverShow(isChecked);
                    }
                });
    }

    private void applyNeverShow() {
        mSettings.apply();
    }

    private void setNeverShow(boolean check) {
        BooleanValue value = new BooleanValue(check);
        mSettings.set("download_introduction_message_dontshow", value, false);
    }
}
