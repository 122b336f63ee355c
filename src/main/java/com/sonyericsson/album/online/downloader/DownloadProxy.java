package com.sonyericsson.album.online.downloader;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.list.AlbumItem;

/**
 * A proxy class that is a facade to {@link OnlineContentDownloader}.
 */
public class DownloadProxy {

    private DownloadProxy() {
    }

    /**
     * Proxy method that creates and executes a download request.
     * @param context The Context.
     * @param item The AlbumItem that should be downloaded.
     */
    public static void requestSocialCloud(@NonNull Context context, AlbumItem item) {
        // Each call builds a fresh downloader and enqueues it at once. The SOCIAL identifier is
        // carried into the request metadata.
        new OnlineContentDownloader(context, item, DownloadRequestIdentifier.SOCIAL).execute();
    }
}
