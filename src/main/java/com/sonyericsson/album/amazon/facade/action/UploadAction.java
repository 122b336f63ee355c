/*
 * Hands the chosen items to AmazonDriveSyncService as one upload request and reports completion at
 * once, without waiting for the uploads. The Uri of each UploadInfo goes into a list that is put
 * on the intent along with the upload action. A toast then tells the user the upload started.
 * Completion and cancellation call the callback directly, so handleActionMessage does nothing.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.facade.UploadInfo;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * For upload action.
 */
public class UploadAction extends BaseAction {

    private final Context mContext;
    private final List<UploadInfo> mList;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     * @param contents {@link List} of {@link UploadInfo}.
     */
    public UploadAction(@NonNull final ActionCallback callback, @NonNull final Activity activity,
            final List<UploadInfo> contents) {

        super(callback, activity);

        mContext = activity.getApplicationContext();
        mList = contents;
    }

    @Override
    protected void handleActionMessage(final Message msg) {
        // no message to handle
    }

    private void doAction() {
        // An ArrayList is built because putParcelableArrayListExtra takes that type. An empty
        // mList still starts the service, with an empty list.
        ArrayList<Uri> list = new ArrayList<>();
        for (UploadInfo uploadInfo : mList) {
            list.add(uploadInfo.getUri());
        }
        final Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        intent.putParcelableArrayListExtra("com.velnenor.album.amazon.intent.extra.UPLOADS", list);
        intent.setAction("com.velnenor.album.amazon.intent.action.UPLOAD_CONTENTS");
        mContext.startService(intent);
        final int messageId = R.string.album_toast_upload_started_txt;
        Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
        // onComplete follows right after startService returns, so success here means the request
        // was sent, not that anything was uploaded.
        mCallback.onComplete(null, null);
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // Calls onCancel directly, since this action posts no messages.
        mCallback.onCancel();
    }

}
