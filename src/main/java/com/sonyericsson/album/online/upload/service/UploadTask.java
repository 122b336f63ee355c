/*
 * Runs one upload on the service's background thread. share keeps only the URIs whose MIME type
 * the content resolver reports as an image, joins them with commas, and passes them to
 * SocialEngineUtils.shareImages together with the target album id. If mAddToAlbumOnly is set and a
 * link came back, it looks up the album's database id and copies the matching Media rows into that
 * album. run hands the data and the resulting link, which is null on failure, to the callback.
 */
package com.sonyericsson.album.online.upload.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.album.online.provider.Media;
import com.sonyericsson.album.online.upload.model.SocialEngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Media sharing task.
 */
public class UploadTask implements Runnable {

    /**
     * Set once in the constructor; the task reads them only from run.
     */
    private final UploadData mData;
    private final Context mContext;
    private final ShareUploadTaskCallback mCallback;

    /**
     * Constructs a new instance.
     *
     * @param context the application context
     * @param data the upload data
     * @param callback the callback notified when sharing is finished
     */
    public UploadTask(Context context, UploadData data, ShareUploadTaskCallback callback) {
        this.mData = data;
        this.mContext = context;
        this.mCallback = callback;
    }

    /**
     * Shares the items in given UploadData.
     *
     * @param context the application context
     * @param data the upload data
     * @return the deep link or null if something went wrong
     */
    public Uri share(Context context, UploadData data) {
        Uri linkUri = null;
        // Null data or an empty URI list skips sharing, so null is returned and the error is
        // logged.
        if (data != null && data.mUriArray != null && data.mUriArray.size() > 0) {
            ContentResolver contentResolver = context.getContentResolver();
            List<String> uriList = new ArrayList<String>();
            for (Uri uri : data.mUriArray) {
                String mimeType = contentResolver.getType(uri);
                // Types are checked per URI. For example "image/jpeg" and "IMAGE/png" are kept,
                // while "video/mp4" or a null type is dropped.
                if (mimeType != null && (mimeType.toLowerCase().startsWith("image") || mimeType.equals("vnd.sonymobile.contentstream.item/image"))) {
                    uriList.add(uri.toString());
                }
            }
            // Counts only the URIs that passed the filter; with three inputs of which two are
            // images, the string is "u1,u2" and multiple is true.
            boolean multiple = uriList.size() > 1;
            String imageUriAsString = TextUtils.join(",", uriList);
            linkUri = SocialEngineUtils.shareImages(context.getContentResolver(), imageUriAsString, data.mImageAlbumId, multiple);
            if (data.mAddToAlbumOnly && linkUri != null) {
                // copy the shared media rows into the target album.
                int albumId = SocialEngineUtils.getAlbumDatabseId(contentResolver, data.mImageAlbumId);
                // A database id of 0 is treated as not found, so nothing is copied.
                if (albumId != 0) {
                    insertImages(contentResolver, uriList, albumId);
                }
            }
        } else {
            Log.e("Album", "ERROR:" + (data == null ? "Data was null" : "Uri array was empty") + "]");
        }
        return linkUri;
    }

    private void insertImages(ContentResolver contentResolver, List<String> uriList, int albumId) {
        // One placeholder per URI, so three URIs give "image_url in (?,?,?)" and the values are
        // bound through selectionArgs.
        String[] questionMarks = new String[uriList.size()];
        Arrays.fill(questionMarks, "?");
        String selection = "image_url in (" + TextUtils.join(",", questionMarks) + ")";
        String[] selectionArgs = uriList.toArray(new String[uriList.size()]);
        // The column order here fixes the indexes 0 to 13 read below; reordering it would shift
        // every getter.
        String[] projection = new String[] {"title", "online_id", "image_url", "thumb_url", "content_url",
                "width", "height", "mime_type", "date_created", "date_updated",
                "rotation", "owner_name", "owner_thumb", "sync_time"};

        // Reads the existing rows for the shared images from the same table the copies are
        // inserted into.
        Cursor imageCursor = contentResolver.query(Media.URI, projection, selection, selectionArgs, null);
        if (imageCursor != null) {
            try {
                while (imageCursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    // ref_album ties each copied row to the target album; the other fields are
                    // taken unchanged from the source row.
                    contentValues.put("ref_album", albumId);
                    contentValues.put("title", imageCursor.getString(0));
                    contentValues.put("online_id", imageCursor.getString(1));
                    contentValues.put("image_url", imageCursor.getString(2));
                    contentValues.put("thumb_url", imageCursor.getString(3));
                    contentValues.put("content_url", imageCursor.getString(4));
                    contentValues.put("width", imageCursor.getInt(5));
                    contentValues.put("height", imageCursor.getInt(6));
                    contentValues.put("mime_type", imageCursor.getString(7));
                    contentValues.put("date_created", imageCursor.getLong(8));
                    contentValues.put("date_updated", imageCursor.getLong(9));
                    contentValues.put("rotation", imageCursor.getInt(10));
                    contentValues.put("owner_name", imageCursor.getString(11));
                    contentValues.put("owner_thumb", imageCursor.getString(12));
                    contentValues.put("sync_time", imageCursor.getLong(13));
                    contentResolver.insert(Media.URI, contentValues);
                }
            } finally {
                // The finally block closes the cursor even if an insert throws.
                imageCursor.close();
            }
        }
    }

    @Override
    public void run() {
        Uri uri = null;
        if (mData != null) {
            uri = share(mContext, mData);
        } else {
            Log.e("Album", "ERROR:Data was null");
        }
        // The callback fires even when mData is null, with a null link, so the service can still
        // clean up.
        if (mCallback != null) {
            mCallback.onShareFinished(mData, uri);
        }
    }

    /**
     * Callback interface for notifying the service when the task is finished.
     */
    public interface ShareUploadTaskCallback {

        /**
         * Called from mBgHandler's thread
         *
         * @param data the upload data.
         * @param deepLink the deep link returned by SE (or null if no good).
         */
        void onShareFinished(UploadData data, Uri deepLink);

    }
}
