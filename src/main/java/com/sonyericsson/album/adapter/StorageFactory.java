package com.sonyericsson.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;

import java.util.List;

/**
 * Factory class for creating storages.
 */
public class StorageFactory {
    /**
     * Creating storage for given album.
     *
     * @param context current context
     * @param album   album
     * @return Storage
     */
    public static Storage createStorage(Context context, Album album) {
        // Albums with a valid id are loaded as a bucket; all others fall back to the camera
        // storage.
        if (album.hasValidAlbumId()) {
            return Storage.createStorage(context, album.getContentUri(), album.getAlbumId());
        } else {
            return Storage.createCameraStorage(context,
                    album.getContentUri());
        }
    }

    /**
     * Create Storage with a given album id.
     *
     * @param context The application's context.
     * @param uri     The URI of the content resolver.
     * @param bid     The album id.
     * @return Storage for a given id.
     */
    public static Storage createStorage(Context context, Uri uri, long bid) {
        return Storage.createStorage(context, uri, bid);
    }

    /**
     * Create Storage for burst camera.
     *
     * @param context Needed for retrieve data from MediaStore.
     * @param uri     The URI for the camera resource to be displayed.
     * @return new instance of {@link Storage}
     */
    public static Storage createCameraBurstStorage(Context context, Uri uri) {
        return Storage.createCameraBurstStorage(context, uri);
    }

    /**
     * Create Storage with a given URI.
     *
     * @param context  The application's context.
     * @param uri      The URI of the content resolver.
     * @param mimeType The MIME type name.
     * @return Storage for a given URI.
     */
    public static Storage createStorage(Context context, Uri uri, String mimeType) {
        // Directory MIME types open the whole collection.
        if (mimeType.startsWith("vnd.android.cursor.dir")) {
            return Storage.createStorage(context, uri);
        } else if (Storage.isMediaStoreUri(uri)) {
            // A single media-store item opens the whole bucket that contains it. If its bucket
            // cannot be read, bucket 0 is used.
            final int bucketId = getBucketId(context, uri);
            return Storage.createStorage(context, MediaStoreFilesWrapper.getContentUri(), bucketId);
        } else {
            // Anything else is shown alone, through a storage built on a one-row cursor.
            return Storage.createStorage(context, uri, mimeType);
        }
    }

    /**
     * Create Storage.
     *
     * @param context The application's context.
     * @param uri     The URI of the content resolver.
     * @return Storage for a given URI.
     */
    public static Storage createStorage(Context context, Uri uri) {
        return Storage.createStorage(context, uri);
    }

    /**
     * Create Storage.
     *
     * @param context The application's context.
     * @param uri     The URI of the content resolver.
     * @param id      List with id data.
     * @return Storage for a given URI.
     */
    public static Storage createStorage(Context context, Uri uri, List<Integer> id) {
        return Storage.createStorage(context, uri, id);
    }

    private static int getBucketId(Context context, Uri uri) {
        // Stays 0 when the query returns null or no rows.
        int bucketId = 0;
        Cursor c = context.getContentResolver().query(uri, new String[] {
                "bucket_id"
        }, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int bucketIdIx = c.getColumnIndex("bucket_id");
                    // bucket_id is read as an int, so a larger stored value is narrowed.
                    bucketId = c.getInt(bucketIdIx);
                }
            } finally {
                c.close();
            }
        }

        return bucketId;
    }
}
