/*
 * Sets up a DownloadManager download of one online album item into the public Downloads folder.
 * The constructor resolves a usable file name and captures date taken, rotation and rating in a
 * ReservedMetadata. The overrides hand that metadata to the base class, build the request from it,
 * and pass the download id and metadata to saveMetadata once a download id exists.
 */
package com.sonyericsson.album.online.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.download.AbstractContentDownloader;
import com.sonyericsson.album.common.download.ReservedMetadata;
import com.sonyericsson.album.list.AlbumItem;

/**
 * The class to download online contents.
 */
public class OnlineContentDownloader extends AbstractContentDownloader {

    /**
     * Holds the same string as DownloadRequestIdentifier.SOCIAL.
     */
    public static final String ENQUEUE_IDENTIFIER = "com.sonyericsson.album.online.downloader";

    /**
     * Built once in the constructor; getRequestInfo returns this same instance every time.
     */
    private ReservedMetadata mRequestInfo;

    /**
     * The constructor.
     * @param context The context.
     * @param albumItem The AlbumItem to download.
     * @param enqueueIdentifier The identifier of the DownloadManager.
     */
    public OnlineContentDownloader(Context context, AlbumItem albumItem,
            String enqueueIdentifier) {
        super(context);
        // File name order: the item's file name, then its title if that is empty, then a name
        // derived from the URL and mime type if the result fails isValidFilename. For example, a
        // title "Beach" has no supported extension, so the URL-based name is used, or a
        // yyyyMMdd_HHmmss timestamp if none can be derived.
        String origUrl = albumItem.getContentUrl();
        String fileName = albumItem.getFileName();
        if (TextUtils.isEmpty(fileName)) {
            fileName = albumItem.getTitle();
        }
        String mimeType = albumItem.getMimeType();
        if (!DownloadUtil.isValidFilename(fileName)) {
            fileName = DownloadUtil.getFileName(mContext, origUrl, mimeType);
        }
        mRequestInfo = new ReservedMetadata.Builder()
                .setUri(Uri.parse(origUrl))
                .setFileName(fileName)
                .setDateTaken(albumItem.getDateTaken())
                .setRotation(albumItem.getRotation())
                .setRating(albumItem.getRating())
                .setEnqueueIdentifier(enqueueIdentifier)
                .build();
    }

    @Override
    protected ReservedMetadata getRequestInfo() {
        return mRequestInfo;
    }

    @Override
    protected DownloadManager.Request createRequest(ReservedMetadata requestInfo) {
        // Returns null instead of a request when the base class has no DownloadManager or context.
        if (mManager == null || mContext == null) {
            return null;
        }

        DownloadManager.Request dlRequest;
        // Uses the resolved file name both as the notification title and as the file name under
        // the public Downloads directory; the notification stays visible after completion.
        dlRequest = new DownloadManager.Request(requestInfo.getUri())
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setTitle(requestInfo.getFileName())
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        requestInfo.getFileName());
        DownloadUtil.addAlbumUserAgent(mContext, dlRequest);
        return dlRequest;
    }

    @Override
    protected void afterDownloadRequest(long downloadId, ReservedMetadata requestInfo) {
        // Metadata is saved against the download id so the completion handler can restore date,
        // rotation and rating later.
        saveMetadata(downloadId, requestInfo);
        Toast.makeText(mContext, R.string.album_toast_started_download_txt,
                Toast.LENGTH_SHORT).show();
    }
}
