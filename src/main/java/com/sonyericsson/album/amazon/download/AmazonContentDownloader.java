/*
 * Builds a DownloadManager request for one Amazon file and reacts once the request is queued. The
 * constructor fixes the file's URI, name, target directory, modified time and enqueue identifier
 * into a ReservedMetadata, which the base class reads through getRequestInfo. createRequest turns
 * that metadata into a request that saves the file under a prefixed temporary name.
 * afterDownloadRequest then stores the metadata under the download id and shows a toast.
 */
package com.sonyericsson.album.amazon.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.DownloadInfo;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.common.download.AbstractContentDownloader;
import com.sonyericsson.album.common.download.ReservedMetadata;
import com.sonyericsson.album.settings.BooleanValue;

import java.io.File;

/**
 * A download manager to download Amazon file.
 */
public class AmazonContentDownloader extends AbstractContentDownloader {

    /**
     * Files download under this prefix, so photo.jpg first arrives as .tmp_photo.jpg. The
     * completion handler later renames it to the plain name.
     */
    private static final String PREFIX = ".tmp_";
    public static final String ENQUEUE_IDENTIFIER = "com.sonyericsson.album.amazon.download";

    private ReservedMetadata mRequestInfo;

    /**
     * Creates a downloader for one Amazon file, downloaded by Android DownloadManager.
     *
     * @param context context object.
     * @param downloadInfo information about the file to download.
     */
    public AmazonContentDownloader(@NonNull Context context, @NonNull DownloadInfo downloadInfo,
            String downloadFileName) {
        super(context);
        // The modified date is multiplied by 1000, which treats the source value as seconds and
        // stores milliseconds: 1500 becomes 1500000. downloadFileName becomes the enqueue
        // identifier, not the file name.
        mRequestInfo = new ReservedMetadata.Builder()
                .setUri(downloadInfo.getUri())
                .setFileName(downloadInfo.getDownloadFileName())
                .setDestinationDirectory(downloadInfo.getDirectory())
                .setDateModified(downloadInfo.getDateModified() * 1000L)
                .setEnqueueIdentifier(downloadFileName)
                .build();
    }

    /**
     * Passing true allows Wi-Fi only, and passing false allows Wi-Fi or mobile. createRequest
     * passes the upload_wifi_only setting, so that setting also limits downloads.
     */
    private int getAllowedNetworkType(boolean isDownloadMobileInternet) {
        int allowedNetworkType;
        if (isDownloadMobileInternet) {
            allowedNetworkType = DownloadManager.Request.NETWORK_WIFI;
        } else {
            allowedNetworkType = DownloadManager.Request.NETWORK_WIFI |
                    DownloadManager.Request.NETWORK_MOBILE;
        }
        return allowedNetworkType;
    }

    @Override
    protected void afterDownloadRequest(long downloadId, ReservedMetadata metaData) {
        // The metadata is saved under the id DownloadManager assigned, and the completion handler
        // is later given it with that same id.
        saveMetadata(downloadId, metaData);

        Toast.makeText(mContext,
                mContext.getString(R.string.album_toast_started_download_txt),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected DownloadManager.Request createRequest(ReservedMetadata metaData) {
        // Defaults to true when the setting is unset, so downloads stay on Wi-Fi unless it is
        // turned off.
        boolean isWifiOnly = new AmazonSettings(mContext)
                .get("upload_wifi_only", new BooleanValue(true)).get();
        DownloadManager.Request request = new DownloadManager.Request(metaData.getUri());

        final File directory = new File(metaData.getDestinationDirectory().getAbsolutePath());
        // A failure to create the directory is only logged. The request is still built, and
        // DownloadManager reports the outcome.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.w("Failed to create directory.");
        }

        request
                .setDestinationUri(
                        Uri.fromFile(new File(metaData.getDestinationDirectory(), PREFIX +
                                metaData.getFileName())))
                .setTitle(metaData.getFileName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedNetworkTypes(getAllowedNetworkType(isWifiOnly));
        return request;
    }

    @Override
    protected ReservedMetadata getRequestInfo() {
        return mRequestInfo;
    }
}
