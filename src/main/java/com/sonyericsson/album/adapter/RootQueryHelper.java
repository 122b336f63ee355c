package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.io.File;

/**
 * Builds albums for files stored directly in the internal or external card root.
 */
public final class RootQueryHelper {

    private RootQueryHelper() {
    }

    private static final String[] PROJECTION_MEDIA_BUCKET_ID = {
        MediaColumns._ID,
        ImageColumns.BUCKET_ID,
        ImageColumns.BUCKET_DISPLAY_NAME,
        MediaColumns.DATA,
    };

    private static Cursor createBucketMediaCursorOneColumn(Context context,
            String projections[], String selection, CancellationSignal cancellationSignal) {
        ContentResolver resolver = context.getContentResolver();
        // "LIMIT 1" rides on the sort order, so only the row with the lowest _id is returned.
        String order = MediaColumns._ID + " LIMIT 1";
        return QueryWrapper.query(resolver, SomcMediaStoreHelper.getContentUri(), projections,
                selection, null, order, cancellationSignal);
    }

    /**
     * Returns the album associated with the specified path if the file is a "root bucket" file,
     * else returns <code>null</code>. A root bucket file is a file directly stored under a root
     * folder, e.g. "/sdcard/foo.jpg".
     *
     * @param context Context
     * @param path  the item file path
     * @param cancellationSignal the cancellation signal or null
     * @return the local album, else <code>null</code>
     */
    public static LocalAlbum createRootBucketAlbum(Context context, String path,
            CancellationSignal cancellationSignal) {
        // Non-root files are rejected before any query is made.
        if (!isRootBucket(context, path)) {
            return null;
        }
        String bucketId = Utils.getBucketId(path);
        return createRootBucketAlbumByBucketId(context, bucketId, cancellationSignal);
    }

    private static LocalAlbum createRootBucketAlbumByBucketId(Context context, String bucketId,
                                                             CancellationSignal cancellationSignal) {
        // The first row of the bucket by _id supplies the album's path, name and storage type.
        String selection = "(" + ImageColumns.BUCKET_ID + " = " + "'" + bucketId + "')";
        Cursor cursor = createBucketMediaCursorOneColumn(context,
                        PROJECTION_MEDIA_BUCKET_ID, selection, cancellationSignal);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaColumns.DATA);
                int bucketIdIndex = cursor.getColumnIndex(ImageColumns.BUCKET_ID);
                int bucketNameIndex = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
                String data = cursor.getString(dataIndex);
                String bucketName = cursor.getString(bucketNameIndex);
                StoragePaths.StorageType storageType = StoragePaths.getInstance(context)
                        .getStorageTypeForPath(data);
                // Folder of the first file, without a trailing separator, e.g. "/sdcard/foo.jpg"
                // gives "/sdcard".
                String path = data.substring(0, data.lastIndexOf('/'));
                String screen = ScreenDecider.decide(path, context);
                // The row found by bucket id must itself lie directly in a root folder; otherwise
                // there is no album.
                if (!isRootBucket(context, data)) {
                    return null;
                }
                bucketName = Utils.getFilteredBucket(context, bucketName, data);
                // The album takes the bucket id stored in the row, not the one passed in.
                bucketId = cursor.getString(bucketIdIndex);
                Uri baseUri = SomcMediaStoreHelper.getContentUri();
                return new LocalAlbum(bucketName, bucketId,
                        baseUri, ContentTypes.LOCAL_IMAGE_BUCKET, screen,
                        storageType, path);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Checks if the path is referring to the root directory of the external card.
     *
     * @param context Context
     * @param path the path to check
     * @return true of the path is the external card root directory, else false
     */
    private static boolean isExtCardRootBucket(Context context, String path) {
        String extCard = StoragePaths.getInstance(context).getExtCardPath();
        return extCard.equals(path);
    }

    /**
     * Check if the directory of specified file path is a root bucket.
     *
     * @param context The context.
     * @param filePath Input file path to handle.
     * @return true if the input file path's directory is a root bucket
     */
    public static boolean isRootBucket(Context context, String filePath) {
        // A null or empty path is never a root bucket.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        String parentDir = new File(filePath).getParentFile().getPath();
        if (TextUtils.isEmpty(parentDir)) {
            return false;
        }
        // Storage root paths are compared with a trailing separator, so one is appended:
        // "/sdcard/foo.jpg" gives "/sdcard/".
        parentDir = parentDir + File.separatorChar;
        return isSdcardRootBucket(context, parentDir) || isExtCardRootBucket(context, parentDir);
    }

    /**
     * Checks if the path is referring to the root directory of the internal card.
     *
     * @param context Context
     * @param path the path to check
     * @return true of the path is the internal card root directory, else false
     */
    private static boolean isSdcardRootBucket(Context context, String path) {
        String sdCard = StoragePaths.getInstance(context).getSdCardPath();
        return sdCard.equals(path);
    }

}
