/*
 * Hosts the cloud downloader in a service, turning start, resume, pause and cancel intents into
 * calls on a CloudContentDownloader. That downloader is created in onCreate and released in
 * onDestroy. Clients bound in the same process get the service object through
 * AmazonDownloadServiceBinder and can query the download state directly.
 */
package com.sonyericsson.album.amazon.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sonyericsson.album.amazon.debug.logging.Logger;

public class AmazonDownloadService extends Service {

    /**
     * Action strings accepted by onStartCommand; any other non-empty action throws.
     */
    public static final String START_DOWNLOAD
            = "com.sonyericsson.album.amazon.download.START_DOWNLOAD";
    public static final String RESUME_DOWNLOAD
            = "com.sonyericsson.album.amazon.download.RESUME_DOWNLOAD";
    public static final String PAUSE_DOWNLOAD
            = "com.sonyericsson.album.amazon.download.PAUSE_DOWNLOAD";
    public static final String CANCEL_DOWNLOAD
            = "com.sonyericsson.album.amazon.download.CANCEL_DOWNLOAD";

    private AmazonDownloadServiceBinder mBinder;

    private CloudContentDownloader mCloudContentDownloader;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new AmazonDownloadServiceBinder();
        mCloudContentDownloader = new CloudContentDownloader(this);
        mCloudContentDownloader.onCreate();
    }

    @Override
    public void onDestroy() {
        mCloudContentDownloader.onDestroy();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int resultCode) {
        if (intent != null) {
            String action = intent.getAction();
            // A null or empty action is rejected with IllegalArgumentException rather than
            // ignored.
            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("Invalid action");
            }

            Logger.d(action);
            switch (action) {
                case START_DOWNLOAD:
                    mCloudContentDownloader.startDownload();
                    break;
                case RESUME_DOWNLOAD:
                    mCloudContentDownloader.resumeDownload();
                    break;
                case PAUSE_DOWNLOAD:
                    mCloudContentDownloader.pauseDownload();
                    break;
                case CANCEL_DOWNLOAD:
                    mCloudContentDownloader.cancelDownload();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid action");
            }
        } else {
            // Restarted by the system without an intent
            mCloudContentDownloader.restartDownload();
        }

        // The base implementation returns START_STICKY for current target SDKs. The system may
        // therefore recreate the service with a null intent, which the else branch turns into
        // restartDownload.
        return super.onStartCommand(intent, flags, resultCode);
    }

    /**
     * Returns whether a download task is running.
     */
    public boolean isDownloadTaskRunning() {
        return mCloudContentDownloader.isDownloadTaskRunning();
    }

    /**
     * Checks the current download state.
     *
     * @param resultCallback A listener to get the result
     */
    public void checkDownloadState(OnDownloadStateResultListener resultCallback) {
        mCloudContentDownloader.checkDownloadState(resultCallback);
    }

    /**
     * Class to bind the {@link AmazonDownloadService} to the local content.
     */
    public class AmazonDownloadServiceBinder extends Binder {
        /**
         * Only meaningful for binding within the same process, since it hands out the service
         * instance itself.
         */
        public AmazonDownloadService getService() {
            return AmazonDownloadService.this;
        }
    }

}
