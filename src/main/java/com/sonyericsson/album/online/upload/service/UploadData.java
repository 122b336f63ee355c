package com.sonyericsson.album.online.upload.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.UploadActivity;

import java.util.ArrayList;

/**
 * Container POJO for upload data.
 */
public class UploadData {

    public final ArrayList<Uri> mUriArray;
    public final String mMimeType;
    public final String mImageAlbumId;
    public final String mImageAlbumName;
    public final boolean mAddToAlbumOnly;

    /**
     * One counter is shared by every instance in the process. It starts at 0 and grows by one per
     * construction.
     */
    private static int sInstanceIdCount = 0;
    /**
     * Used as the notification id and PendingIntent request code, so each upload gets its own
     * notification and retry intent.
     */
    public final int mInstanceId = getInstanceId();

    /**
     * Constructs a new instance.
     *
     * @param uriArray the array of media uris
     * @param mimeType the media type
     * @param albumId the target album id
     * @param albumName the target album name
     * @param addToAlbumOnly if this is true, Media items will be copied into album table if the shared was successful.
     */
    public UploadData(final ArrayList<Uri> uriArray, final String mimeType, final String albumId, final String albumName, final boolean addToAlbumOnly) {
        super();
        this.mUriArray = uriArray;
        this.mMimeType = mimeType;
        this.mImageAlbumId = albumId;
        this.mImageAlbumName = albumName;
        this.mAddToAlbumOnly = addToAlbumOnly;
    }

    public static UploadData fromIntent(Intent intent) {
        ArrayList<Uri> uriArray = intent.getParcelableArrayListExtra("FILE_URI");
        UploadData result = new UploadData(uriArray, intent.getType(), intent.getStringExtra("ALBUM_ID"),
             intent.getStringExtra("ALBUM_NAME"), false);
        return result;
    }

    public Intent getRetryIntent(Context context) {
        // Intent to bring back upload activity for retry
        Intent intent = new Intent();
        intent.setAction("com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriArray);
        intent.setClass(context, UploadActivity.class);
        intent.setType(mMimeType);
        intent.putExtra("ALBUM_ID", mImageAlbumId);
        intent.putExtra("ALBUM_NAME", mImageAlbumName);

        // The retry activity is kept out of the recent apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    public String getNotificationTitle(Resources res) {
        // More than one uri selects the plural title. One uri selects the singular.
        String title = mUriArray.size() > 1 ? res.getString(R.string.upload_progress_notification_title_many)
                : res.getString(R.string.upload_progress_notification_title);
        return title;
    }

    /**
     * Synchronized so concurrent constructions never receive the same id.
     */
    private static synchronized int getInstanceId() {
        return sInstanceIdCount++;
    }
}
