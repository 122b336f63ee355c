package com.velnenor.album.cinema.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.velnenor.album.cinema.common.database.OptCursor;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Utility classes for media operations.
 */
public class MediaUtils {

    private static final String EXTERNAL = "external";
    public static final long INVALID_ID = -1;

    /**
     * All these URIs target the "external" volume only.
     */
    public static final Uri URI_FILES = MediaStore.Files.getContentUri(EXTERNAL);
    public static final Uri URI_IMAGES = MediaStore.Images.Media.getContentUri(EXTERNAL);
    public static final Uri URI_VIDEOS = MediaStore.Video.Media.getContentUri(EXTERNAL);
    public static final Uri URI_OBJECTS = Uri.EMPTY
            .buildUpon()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(MediaStore.AUTHORITY)
            .appendPath(EXTERNAL)
            .appendPath("object")
            .build();

    /**
     * Scan a file immediately.
     *
     * @param context service or activity context.
     * @param file file to be scanned.
     * @return uri of the scanned file, or null if scanning has failed.
     */
    @WorkerThread
    public static Uri scanFile(@NonNull Context context, @NonNull File file) {
        // Blocks until the asynchronous scan reports its result.
        final BlockingQueue<Uri> box = new ArrayBlockingQueue<>(1);
        // Must not run on the main thread: take() below waits with no timeout until the scanner
        // calls back.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            box.add(uri);
                        } else {
                            // Uri.EMPTY marks a failed scan because a blocking queue does not
                            // accept null elements.
                            box.add(Uri.EMPTY);
                        }
                    }
                });

        try {
            Uri uri = box.take();
            // Identity comparison works because only the Uri.EMPTY instance itself is queued as
            // the marker.
            return uri == Uri.EMPTY ? null : uri;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Determines whether a uri points to media database.
     *
     * @param uri uri to be checked.
     * @return true when the uri is of the media provider.
     */
    public static boolean isMediaUri(@Nullable Uri uri) {
        // Only the scheme and the media authority are checked; any path under that authority
        // passes.
        return uri != null
                && Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)
                && Objects.equals(uri.getHost(), MediaStore.AUTHORITY);
    }

    /**
     * Determines whether an uri points to a media item (video, image, audio, object).
     *
     * @param uri uri to be checked.
     * @return true when the uri is of a media item.
     */
    public static boolean isMediaItemUri(@Nullable Uri uri) {
        try {
            // parseId reads the last path segment; it gives -1 when there is none and throws when
            // the segment is not a number, so both cases count as not an item.
            return isMediaUri(uri)
                    && ContentUris.parseId(uri) != MediaUtils.INVALID_ID;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Get media item id by the uri
     *
     * @param uri The media item uri
     * @return The media item id, or INVALID_ID if not media item uri.
     */
    public static long getMediaItemId(@Nullable Uri uri) {
        if (!isMediaItemUri(uri)) {
            return INVALID_ID;
        }
        try {
            // Parsed a second time because isMediaItemUri returns only a boolean.
            return ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            return INVALID_ID;
        }
    }

    /**
     * Returns the bucket id for the directory. Use for albums or directory paths.
     *
     * @param path the absolute path for the directory.
     * @return the generated bucket id.
     */
    public static String getBucketId(@NonNull String path) {
        // Folder paths that differ only in letter case map to the same id. toLowerCase() uses the
        // default locale, so the id can vary with the device locale.
        return String.valueOf(path.toLowerCase().hashCode());
    }

    /**
     * Gets a file path of the media stored in disk by the uri.
     *
     * @param context service or activity context.
     * @param uri media item uri.
     * @return the file path of the media.
     */
    @Nullable
    public static String getMediaItemData(@NonNull Context context, @NonNull Uri uri) {
        // Without storage permission, null is returned without any query.
        if (isMediaItemUri(uri) && PermissionUtils.hasStoragePermission(context)) {
            try (OptCursor cursor = new OptCursor(context, uri)) {
                // Null unless exactly one row matches.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    return cursor.getString(MediaStore.MediaColumns.DATA);
                }
            }
        }
        return null;
    }

    /**
     * Gets the directory path of the media item by the uri.
     *
     * @param context service or activity context.
     * @param uri media item uri.
     * @return the absolute path of the directory, or null if the item is not a directory.
     */
    @Nullable
    public static String getDirectoryMediaItemData(@NonNull Context context,
            @NonNull Uri uri) {
        // Null when the item cannot be resolved or its path is not currently a directory on disk.
        String path = MediaUtils.getMediaItemData(context, uri);
        if (path != null) {
            File file = new File(path);
            if (file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Gets the files uri of the media record associated to the file path.
     *
     * @param context service or activity context.
     * @param filePath file path to a media or directory.
     * @return uri of the media record, or null if no record was found.
     */
    @Nullable
    public static Uri getMediaItemFileUri(@NonNull Context context, @NonNull String filePath) {
        if (PermissionUtils.hasStoragePermission(context)) {
            // Matches the stored path exactly, so the case and form of filePath must equal the
            // stored data column.
            try (OptCursor cursor = new OptCursor(
                    context.getContentResolver().query(URI_FILES, new String[] {MediaStore.MediaColumns._ID},
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[] { filePath }, null))) {
                // If several records share the path, the first row returned is used.
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(
                            URI_FILES, cursor.getLong(MediaStore.MediaColumns._ID));
                }
            }
        }
        return null;
    }
}
