/*
 * Checks on start that both external-storage read and write permissions are granted, then ends
 * through sendMessage: code 0 reaches handleActionMessage as onComplete and code 1 as onCancel.
 * When either permission is missing, it shows a permission-denied dialog. Every way out of that
 * dialog cancels the action, so the user must grant the permission and start the action again.
 */
package com.sonyericsson.album.amazon.facade.action;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.util.IntentFactory;

/**
 * For checking permission.
 */
public class PermissionAction extends BaseAction {

    private final Context mContext;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     */
    public PermissionAction(@NonNull final ActionCallback callback, final Activity activity) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
    }

    @Override
    protected void handleActionMessage(final Message msg) {
        // Only codes 0 and 1 are acted on, and any other value is ignored.
        switch (msg.what) {
            case 0:
                complete();
                break;
            case 1:
                cancel();
                break;
            default:
                break;
        }
    }

    private void complete() {
        mCallback.onComplete(null, null);
    }

    private void cancel() {
        mCallback.onCancel();
    }

    private void doCheck() {

        // Permission is checked against the application context, but the dialog needs the
        // activity.
        if (!hasStoragePermission(mContext)) {
            Logger.w("not granted Storage permission");
            AmazonDialogHelper.showPermissionDenied(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The first button opens this app's system info screen so the user can
                        // grant the permission there. The action is still cancelled, because the
                        // result of that screen is not awaited.
                        mActivity.startActivity(IntentFactory.createAppInfoViewIntent(
                            mActivity.getPackageName()));
                        stop();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The second button and dismissing the dialog only cancel the action.
                        stop();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        stop();
                    }
                });
        } else {
            // Both permissions are granted, so the action completes without showing any UI.
            sendMessage(0);
        }
    }

    private static boolean hasStoragePermission(final Context context) {
        // Both checks must pass, so denial of either read or write returns false.
        return ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // Cancellation goes through message 1 so that onCancel runs in handleActionMessage.
        sendMessage(1);
    }

}
