/*
 * Downloads one cloud item by passing its DownloadInfo and identifier to an
 * AmazonContentDownloader built on the application context. It calls onComplete(null, null) as
 * soon as execute() returns, without waiting for a download result. stop() only reports a cancel
 * to the callback and does not reach the downloader.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.AmazonContentDownloader;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.facade.DownloadInfo;

public class DownloadSingleAction extends BaseAction {
    private final DownloadInfo mDownloadInfo;
    private final String mIdentifier;

    public DownloadSingleAction(@NonNull ActionCallback callback, Activity activity,
            @NonNull DownloadInfo downloadInfo, String identifier) {
        super(callback, activity);
        mDownloadInfo = downloadInfo;
        mIdentifier = identifier;
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        mCallback.onCancel();
    }

    @Override
    protected void handleActionMessage(Message msg) {

    }

    private void doAction() {
        // The downloader gets the application context, which outlives the activity that started
        // the action.
        new AmazonContentDownloader(mActivity.getApplicationContext(), mDownloadInfo, mIdentifier).execute();
        mCallback.onComplete(null, null);
    }
}
