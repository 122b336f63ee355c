/*
 * Lets a download continue only when the app holds both external storage read and write
 * permissions. When both are granted it posts message 0, which completes the callback. Otherwise
 * it shows a permission-denied dialog, and every way out of that dialog calls stop, posting
 * message 1 so the callback is cancelled. The settings button also opens this app's info screen,
 * but the download is cancelled either way.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.util.IntentFactory;

/**
 * Action for permission check.
 *
 */
public class PermissionAction extends BaseAction {

    private final Context mContext = mActivity.getApplicationContext();

    /**
     * Create new PermissionAction
     *
     * @param callback ActionCallback object
     * @param activity Activity object
     */
    public PermissionAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    /**
     * Both must be granted: for example, read granted but write denied returns false and leads to
     * the dialog.
     */
    private static boolean hasStoragePermission(Context context) {
        int readPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // The dialog listeners reuse this, so dismissing the dialog and an external stop end the
        // same way.
        sendMessage(1);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mCallback.onComplete(null, null);
                break;
            case 1:
                mCallback.onCancel();
                break;
            default:
                break;
        }
    }

    private void doCheck() {
        if (!hasStoragePermission(mContext)) {
            Logger.w("not granted Storage permission");
            AmazonDialogHelper.showPermissionDenied(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the settings screen and cancels the flow at once; returning
                            // from settings does not resume this action, so a new start is needed.
                            mActivity.startActivity(IntentFactory.createAppInfoViewIntent(mActivity.getPackageName()));
                            stop();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stop();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            stop();
                        }
                    });
        } else {
            // Posted rather than calling onComplete directly, so completion arrives through
            // handleActionMessage just like the cancel path.
            sendMessage(0);
        }
    }

}
