package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.AmazonContentDownloader;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.download.facade.DownloadInfo;

/**
 * DownloadSingleAction.
 */
public class DownloadSingleAction extends BaseAction {

    private final DownloadInfo mDownloadInfo;

    private final String mIdentifier;

    /**
     * DownloadSingleAction .
     *
     * @param callback for facade.
     * @param activity for UI.
     * @param downloadInfo for download.
     * @param identifier for download navigator.
     */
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
        // Cancel is not supported, pass through to onCancel
        mCallback.onCancel();
    }

    @Override
    protected void handleActionMessage(Message message) {
        /*
         * Nothing to do.
         */
    }

    /**
     * Do some action for this class.
     */
    private void doAction() {
        // Download single item
        new AmazonContentDownloader(mActivity.getApplicationContext(), mDownloadInfo,
                mIdentifier).execute();
        // Completes as soon as the downloader has been started. The download itself runs
        // independently of this action, and dispose() does not stop it.
        mCallback.onComplete(null, null);
    }
}
