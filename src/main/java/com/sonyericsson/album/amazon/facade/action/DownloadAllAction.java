/*
 * Starts a full download by sending a start-download intent to AmazonDownloadService, shows a
 * short toast, and then calls onComplete(null, null) right away, without waiting for the service
 * to do any work. This action posts no handler messages and has nothing to stop, so its message
 * handler and stop() are empty.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.amazon.facade.ActionCallback;

public class DownloadAllAction extends BaseAction {
    public DownloadAllAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleActionMessage(Message msg) {
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    private void doAction() {
        Intent intent = new Intent(mActivity, AmazonDownloadService.class);
        intent.setAction("com.sonyericsson.album.amazon.download.START_DOWNLOAD");
        mActivity.startService(intent);
        Toast.makeText(mActivity.getApplicationContext()
            , mActivity.getString(R.string.album_toast_started_download_txt), Toast.LENGTH_SHORT).show();
        mCallback.onComplete(null, null);
    }

    @Override
    public void stop() {
    }
}
