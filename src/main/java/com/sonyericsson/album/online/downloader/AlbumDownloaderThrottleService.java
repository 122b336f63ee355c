package com.sonyericsson.album.online.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.album.common.net.NetworkThrottle;
import com.sonyericsson.album.debug.Logger;

/**
 * Runs while a download transaction of the {@link AlbumDownloader} is active. It watches the
 * device state through a {@link NetworkThrottle}: when network use should be avoided the running
 * transaction is paused, and a paused one is resumed when network use is allowed again.
 */
public class AlbumDownloaderThrottleService extends Service
        implements NetworkThrottle.NetworkThrottleListener {

    private NetworkThrottle mNetworkThrottle;

    @Override
    public void onCreate() {
        super.onCreate();
        mNetworkThrottle = new NetworkThrottle(getApplicationContext(), this);
        mNetworkThrottle.activate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The downloader starts and stops this service around each transaction.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mNetworkThrottle.deactivate();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNetworkAvailable(Context context) {
        Logger.d("Network allowed, resuming download");
        AlbumDownloader.getInstance().resume(getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNetworkRestricted(Context context) {
        Logger.d("Network restricted, pausing download");
        AlbumDownloader.getInstance().pause(getApplicationContext());
    }
}
