package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Util class for MediaStore uris.
 */
public final class MediaStoreUtil {

    /**
     * Invalid id of items stored in media store.
     */
    public static final int INVALID = -1;

    /**
     * String form of INVALID, so isValidId can compare against textual ids without parsing them.
     */
    private static final String INVALID_STRING = String.valueOf(INVALID);

    private static final int ROOT = 0;
    private static final int IMAGES = 100;
    private static final int IMAGE = 101;
    private static final int VIDEOS = 200;
    private static final int VIDEO = 201;
    private static final int FILES = 300;
    private static final int FILE = 301;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH) {{
        addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);

        addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO);

        addURI(MediaStore.AUTHORITY, "*/file", FILES);
        addURI(MediaStore.AUTHORITY, "*/file/#", FILE);

        addURI(MediaStore.AUTHORITY, null, ROOT);
    }};

    private MediaStoreUtil() {
    }

    /**
     * Checks if a string is a valid media store id.
     * @param id The string.
     * @return True if the string is not empty and not equal to {@link #INVALID}.
     */
    public static boolean isValidId(String id) {
        // Only null, empty and exactly "-1" are rejected. Any other text, numeric or not, counts
        // as valid.
        return !TextUtils.isEmpty(id) && !TextUtils.equals(id, INVALID_STRING);
    }

    /**
     * Check is the uri is media store file uri
     * @param data Uri to check
     * @return true if media store file uri otherwise false
     */
    public static boolean isMediaStoreFilesUri(Uri data) {
        // The scheme is checked here because the matcher ignores it. Both the collection URI and a
        // single-item URI count.
        return data != null && Objects.equals(data.getScheme(), "content")
                && (URI_MATCHER.match(data) == FILES || URI_MATCHER.match(data) == FILE);
    }

    /**
     * Check is the uri is media store image uri
     * @param data Uri to check
     * @return true if media store image uri otherwise false
     */
    public static boolean isMediaStoreImageUri(Uri data) {
        return data != null && Objects.equals(data.getScheme(), "content")
                && (URI_MATCHER.match(data) == IMAGES || URI_MATCHER.match(data) == IMAGE);
    }

    /**
     * Check is the uri is media store video uri
     * @param data Uri to check
     * @return true if media store video uri otherwise false
     */
    public static boolean isMediaStoreVideoUri(Uri data) {
        return data != null && Objects.equals(data.getScheme(), "content")
                && (URI_MATCHER.match(data) == VIDEOS || URI_MATCHER.match(data) == VIDEO);
    }

    /**
     * Check is the uri is media store uri
     * @param data Uri to check
     * @return true if media store uri otherwise false
     */
    public static boolean isMediaStoreUri(Uri data) {
        // Any registered pattern counts, including the bare authority (ROOT).
        return data != null && Objects.equals(data.getScheme(), "content")
                && URI_MATCHER.match(data) != UriMatcher.NO_MATCH;
    }

    /**
     * Get the bucket id from the given id in media store
     * @param cr ContentResolver to use for the query
     * @param id The id of the item
     * @return the bucket id
     */
    public static String getBucketId(ContentResolver cr, long id) {
        // Looks the row up in the external files table by _ID, so any media type is found. Returns
        // null when the cursor is null or has no row. try-with-resources skips closing a null
        // resource.
        try (Cursor cursor = QueryWrapper.query(cr,
                    MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.Images.ImageColumns.BUCKET_ID },
                    MediaStore.Files.FileColumns._ID + "=?",
                    new String[] { String.valueOf(id) })) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Get the file path from the given id in media store
     * @param cr ContentResolver to use for the query
     * @param id The id of the item
     * @return the file path
     */
    public static String getFilePath(ContentResolver cr, long id) {
        // Same lookup as getBucketId, but returns the DATA column. Returns null when no row is
        // found.
        try (Cursor cursor = QueryWrapper.query(cr,
                    MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.Images.ImageColumns.DATA },
                    MediaStore.Files.FileColumns._ID + "=?",
                    new String[] { String.valueOf(id) })) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Parse id from {@link Uri}.
     * @param uri {@link Uri}.
     * @return id if correct {@link Uri} else {@link #INVALID}.
     */
    public static long parseIdSilently(Uri uri) {
        // A non-hierarchical URI throws UnsupportedOperationException and a non-numeric last
        // segment throws NumberFormatException. Both become INVALID instead of propagating.
        try {
            return ContentUris.parseId(uri);
        } catch (UnsupportedOperationException | NumberFormatException e) {
            Logger.d("Exception caught while parsing id from URI : " + uri, e);
        }
        return INVALID;
    }

    /**
     * Gets the content URIs from MediaStore.
     * @param cr ContentResolver to use for the query.
     * @param ids The content IDs.
     * @return The content URIs from MediaStore or null if not found.
     */
    public static List<Uri> getContentUri(ContentResolver cr, long[] ids) {
        List<Long> intIds = new ArrayList<>();
        for (long id : ids) {
            // Keeps ids of 0 and above. INVALID and any other negative id are dropped before
            // querying.
            if (id > INVALID) {
                intIds.add(id);
            }
        }
        // With no usable ids no query runs and null is returned, the same as for a null cursor. If
        // rows are found but none is an image or video, the result is an empty list instead.
        if (intIds.size() > 0) {
            String selection = Utils.getSelectionFromIdList(intIds);
            try (Cursor cursor = QueryWrapper.query(cr, MediaStore.Files.getContentUri("external"),
                    new String[] {
                            MediaStore.MediaColumns._ID,
                            MediaStore.Files.FileColumns.MEDIA_TYPE,
                            MediaStore.Files.FileColumns.VOLUME_NAME,
                    }, selection, null)) {
                if (cursor == null) {
                    return null;
                }
                List<Uri> uris = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    int type = cursor.getInt(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.MEDIA_TYPE));
                    String volumeName = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.VOLUME_NAME));
                    // Rows of other media types are skipped. Each URI uses the row's own volume
                    // name, not "external", and results follow cursor order, not the order of ids.
                    if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        uris.add(MediaStore.Images.Media.getContentUri(volumeName, id));
                    } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        uris.add(MediaStore.Video.Media.getContentUri(volumeName, id));
                    }
                }
                return uris;
            }
        }
        return null;
    }

    /**
     * Gets the local media store item that has the given file hash.
     * @param cr ContentResolver to use for the query.
     * @param fileHash The file hash of the item.
     * @return The item, or null if the hash is empty, the media store has no hash column or no
     *         item has that hash.
     */
    public static AlbumItem getAlbumItemFromHash(ContentResolver cr, String fileHash) {
        if (TextUtils.isEmpty(fileHash) || !SomcMediaStoreWrapper.isFileHashAvailable()) {
            return null;
        }
        return queryAlbumItem(cr, SomcMediaStoreWrapper.ExtendedColumns.FileHash.name + "=?",
                new String[] { fileHash });
    }

    /**
     * Gets the local media store item of a media store {@link Uri}.
     * @param uri The media store uri of the item.
     * @param cr ContentResolver to use for the query.
     * @return The item, or null if the uri holds no id or no item has that id.
     */
    public static AlbumItem getAlbumItemFromUri(Uri uri, ContentResolver cr) {
        long id = parseIdSilently(uri);
        if (id == INVALID) {
            return null;
        }
        return queryAlbumItem(cr, MediaStore.MediaColumns._ID + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Builds an item from the first media store row matching the selection.
     */
    private static AlbumItem queryAlbumItem(ContentResolver cr, String selection,
            String[] selectionArgs) {
        try (Cursor cursor = QueryWrapper.query(cr, SomcMediaStoreHelper.getContentUri(),
                SomcMediaStoreHelper.getProjection(), selection, selectionArgs)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            String mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            boolean isVideo = cursor.getInt(cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.MEDIA_TYPE))
                    == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            AlbumItem item = AlbumItem.newLocalInstance(
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)),
                    mimeType,
                    cursor.getLong(cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.DATE_MODIFIED)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(
                            MediaStore.Images.ImageColumns.ORIENTATION)),
                    isVideo ? MediaType.VIDEO : MediaType.IMAGE);
            item.setContentUri(ContentUris.withAppendedId(isVideo
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            item.setDateTaken(cursor.getLong(cursor.getColumnIndexOrThrow(
                    MediaStore.Images.ImageColumns.DATE_TAKEN)));
            item.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.SIZE)));
            int hashIx = cursor.getColumnIndex(SomcMediaStoreWrapper.ExtendedColumns.FileHash.name);
            item.setFileHash(hashIx >= 0 && !cursor.isNull(hashIx) ? cursor.getString(hashIx) : "");
            int ratingIx = cursor.getColumnIndex(
                    SomcMediaStoreWrapper.ExtendedColumns.UserRating.name);
            item.setRating(ratingIx >= 0 && !cursor.isNull(ratingIx) ? cursor.getInt(ratingIx)
                    : Ratings.NON_FAVORITE.getScore());
            return item;
        }
    }
}
