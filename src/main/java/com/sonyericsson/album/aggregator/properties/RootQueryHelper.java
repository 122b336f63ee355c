package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.util.Objects;

/**
 * Help class for root bucket Query.
 */
public final class RootQueryHelper {

    private RootQueryHelper() {
    }

    /**
     * create a root bucket album.
     * @param context a Context
     * @param root bucket is root path
     * @param cancellationSignal {@link CancellationSignal}
     * @return root album or null.
     */
    public static LocalAlbum createRootBucketAlbum(Context context, String root,
            CancellationSignal cancellationSignal) {
        // Only a path whose parent directory is exactly a storage root yields an album; anything
        // else returns null without touching MediaStore.
        if (!isRootBucket(context, root)) {
            return null;
        }
        // The bucket id is computed from the path and matched against the bucket_id column in the
        // query below.
        String bucketId = Utils.getBucketId(root);
        return createRootBucketAlbumByBucketId(context, bucketId, cancellationSignal);
    }

    /**
     * check is root bucket.
     * @param context a Context
     * @param path file path
     * @return true or false.
     */
    public static boolean isRootBucket(Context context, String path) {
        // A null or empty path is never a root bucket.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dumpFile = new File(path);
        File parentDir = dumpFile.getParentFile();
        String bucketPath = parentDir.getPath();
        if (TextUtils.isEmpty(bucketPath)) {
            return false;
        }
        // Storage roots are compared with a trailing separator, e.g. "/storage/x/IMG.jpg" gives
        // "/storage/x/", which must equal the root path exactly.
        String rootBucket = bucketPath + File.separatorChar;
        return isSdcardRootBucket(context, rootBucket) || isExtCardRootBucket(context, rootBucket);
    }

    /**
     * Create root bucket album by bucket id.
     * @param context a Context
     * @param bucketId bucket id
     * @param cancellationSignal {@link CancellationSignal}
     * @return an album or null
     */
    private static LocalAlbum createRootBucketAlbumByBucketId(Context context,
            String bucketId, CancellationSignal cancellationSignal) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                "bucket_id",
                "bucket_display_name",
                MediaStore.Files.FileColumns.DATA};
        String selection = "bucket_id" + "=?";
        // Objects.toString turns a null id into the text "null", so the query still runs and
        // simply matches nothing.
        String[] selectionArgs = new String[]{ Objects.toString(bucketId) };
        // Sorting by _ID keeps the single row read below the same across calls for the same
        // bucket.
        String sortOrder = MediaStore.Files.FileColumns._ID;
        ContentResolver resolver = context.getContentResolver();
        // Only one item of the bucket is needed to get the other parameters.
        try (Cursor cursor = QueryWrapper.query(resolver, uri, projection, selection, selectionArgs, null, null,
                sortOrder, 0, 1, cancellationSignal)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int bucketIdIdx = cursor.getColumnIndex("bucket_id");
                int bucketNameIdx = cursor.getColumnIndex("bucket_display_name");
                String data = cursor.getString(dataIdx);
                String bucketName = cursor.getString(bucketNameIdx);
                StoragePaths storagePaths = StoragePaths.getInstance(context);
                StoragePaths.StorageType storageType = storagePaths.getStorageTypeForPath(data);
                // Strips the file name, e.g. "/storage/x/IMG.jpg" becomes "/storage/x"; this is
                // used both for the screen type and for the album path.
                String bucketPath = data.substring(0, data.lastIndexOf('/'));
                String screenType = ScreenDecider.decide(bucketPath, context);
                // The row found by bucket id must itself lie directly in a storage root; otherwise
                // no album is built.
                if (isRootBucket(context, data)) {
                    String filteredBucketName = Utils.getFilteredBucket(context, bucketName, data);
                    // The album id comes from the row itself, not from the computed query
                    // argument.
                    String mediaBucketId = cursor.getString(bucketIdIdx);
                    return new LocalAlbum(
                            filteredBucketName,
                            mediaBucketId,
                            uri,
                            ContentTypes.LOCAL_IMAGE_BUCKET,
                            screenType,
                            storageType,
                            bucketPath);
                }
            }
        }
        // Reached when the cursor is null or empty, or when the row is not in a storage root.
        return null;
    }

    /**
     * checking that bucket path is the sdcard root location.
     * @param context a {@link Context}.
     * @param bucketPath a path of bucket.
     * @return rootBucket or not.
     */
    private static boolean isSdcardRootBucket(Context context, String bucketPath) {
        StoragePaths storage = StoragePaths.getInstance(context);
        String rootBucket = storage.getSdCardPath();
        // This is an exact string match, so the caller must pass the path with its trailing
        // separator.
        return rootBucket.equals(bucketPath);
    }

    /**
     * checking that bucket path is the ext sdcard root location.
     * @param context a {@link Context}.
     * @param bucketPath a path of bucket.
     * @return rootBucket or not.
     */
    private static boolean isExtCardRootBucket(Context context, String bucketPath) {
        StoragePaths storage = StoragePaths.getInstance(context);
        String rootBucket = storage.getExtCardPath();
        return rootBucket.equals(bucketPath);
    }
}
