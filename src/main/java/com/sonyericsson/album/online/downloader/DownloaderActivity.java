/*
 * Runs the PlayMemories download flow in a dialog-themed activity. onCreate builds an
 * AlbumDownloadManager bound to this activity and starts it. Network-connected callbacks from
 * NetworkRequestNotificationDialog are passed on to it, and onDestroy shuts it down after the
 * activity's own teardown.
 */
package com.sonyericsson.album.online.downloader;

import android.os.Bundle;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;

/**
 * Activity that is in charge of running the PlayMemories downloads.
 */
public class DownloaderActivity extends AlbumActivity implements
        NetworkRequestNotificationDialog.NetworkRequestResultListener {

    private AlbumDownloadManager mAlbumDownloadManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later callback here dereferences this field, so it must be set before
        // onNetworkConnected or onDestroy can run.
        mAlbumDownloadManager = new AlbumDownloadManager(this);
        mAlbumDownloadManager.start();
    }

    @Override
    protected void setTheme(final IThemeManager.AppTheme appTheme) {
        // Picks the dialog variant of the light or dark theme; any value other than LIGHT,
        // including null, gets the dark one.
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Dialog);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Dialog);
        }
    }

    @Override
    protected void adjustLayout() {
        // Do nothing
    }

    @Override
    public void onNetworkConnected() {
        mAlbumDownloadManager.onNetworkConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mAlbumDownloadManager.onDestroy();
    }
}
