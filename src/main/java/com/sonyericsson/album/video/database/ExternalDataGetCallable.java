/*
 * Builds a VideoMetadata of type EXTERNAL for one video URI by reading its MediaStore row.
 * getDataSync picks the query: a MediaStore URI is queried directly, a file URI is matched by path
 * against the DATA column, and any other scheme gets only the URI and type set. setVideoMetadata
 * copies the first matching row's columns and derives camera, preload, time-shift,
 * high-frame-rate, HDR and cinema-flag values. It then sets the content URI from the row id. call
 * only delegates to getDataSync, so the same work can run on an executor or inline.
 */
package com.sonyericsson.album.video.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.common.util.StoragePathUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;

import java.util.concurrent.Callable;

/**
 * A callback that is used to get metadata for a video.
 * The metadata content will have type {@link VideoMetadata.Type#EXTERNAL}
 */
public class ExternalDataGetCallable implements Callable<VideoMetadata> {

    /**
     * Equals the value lastIndexOf returns when the character is absent.
     */
    private static final int NO_IX = -1;

    /**
     * Width and height are read through getInt, which tolerates a missing column; most other
     * columns are read with getColumnIndexOrThrow.
     */
    private static final String[] PROJECTION =
            new String[] {
                    MediaStore.MediaColumns._ID,
                    MediaStore.Video.VideoColumns.BOOKMARK,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DURATION,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.COLOR_STANDARD,
                    MediaStore.Video.Media.COLOR_TRANSFER
            };

    /**
     * Bound to a single argument, the file path, in getDataSync.
     */
    private static final String SELECTION = MediaStore.MediaColumns.DATA + "=?";
    private final ContentResolver mResolver;
    private final Uri mUri;
    private final Context mContext;

    /**
     * Create a new callback.
     * @param context The hosting context.
     * @param uri The content uri of the asset.
     */
    public ExternalDataGetCallable(Context context, Uri uri) {
        // The resolver is taken from the context once and reused for every query.
        if (context == null || uri == null) {
            throw new IllegalArgumentException("context, uri, should not be null");
        }
        mContext = context;
        mResolver = mContext.getContentResolver();
        mUri = uri;
    }

    @Override
    public VideoMetadata call() {
        return getDataSync();
    }

    /**
     * Get the synced metadata for a video.
     * @return A metadata object.
     */
    public VideoMetadata getDataSync() {
        VideoMetadata data = new VideoMetadata();
        data.setUri(mUri);
        data.setType(VideoMetadata.Type.EXTERNAL);
        // A MediaStore URI already names the row, so no selection is needed.
        if (VideoTypeChecker.isValidMediaProviderUri(mUri)) {
            this.setVideoMetadata(mUri, null, null, data);
        } else if ("file".equals(mUri.getScheme())) {
            String path = mUri.getPath();

            if (path.startsWith("/sdcard") || path.startsWith("/ext_card")) {
                path = "/mnt" + path;
            }

            this.setVideoMetadata(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SELECTION, new String[] {path}, data);
        }
        return data;
    }

    /**
     * Query MediaStore and add asset metadata.
     *
     * @param uri The MediaStore Uri
     * @param selection WHERE clause
     * @param selectionArgs WHERE clause arguments
     * @param data The Media metadata object
     */
    private void setVideoMetadata(Uri uri, String selection, String[] selectionArgs, VideoMetadata data) {
        // row records whether the first row was fully read; id stays -1 unless a row was found,
        // and it decides the content URI below.
        boolean row = false;
        long id = -1;

        // Checks the path of the requested URI, not the rewritten path. It is computed before the
        // query but applied only when the row has a non-empty DATA path.
        boolean isCameraContent = this.isCameraContent(data);
        Cursor cursor = mResolver.query(uri, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first matching row is read; any further rows are ignored.
                if (cursor.moveToFirst()) {
                    data.setBookmark(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BOOKMARK)));
                    data.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)));
                    data.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE));
                    data.setMimeType(mimeType);
                    // A missing column gives 0; the original width and height start equal to the
                    // actual ones.
                    int actualWidth = getInt(cursor, MediaStore.Video.Media.WIDTH, 0);
                    data.setWidth(actualWidth);
                    data.setOriginalWidth(actualWidth);
                    int actualHeight = getInt(cursor, MediaStore.Video.Media.HEIGHT, 0);
                    data.setHeight(actualHeight);
                    data.setOriginalHeight(actualHeight);
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    data.setDateTaken(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN)));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    // With an empty DATA path the camera and preload flags keep their defaults.
                    if (!TextUtils.isEmpty(path)) {
                        data.setIsCameraContent(isCameraContent);
                        data.setIsPreloadContent(PathUtils.isPreloadContent(mContext, path));
                    }

                    // 12: time shift video, 11: high frame rate video
                    int somcFileType = SomcFileTypeHelper.getSomcFileType(path, mimeType);
                    // Any other file type leaves both the time-shift and high-frame-rate flags
                    // unset.
                    if (somcFileType == SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION) {
                        data.setIsTimeShiftVideo(true);
                    } else if (somcFileType == SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE) {
                        data.setIsHighFrameRate(true);
                    }
                    // With standard 6 and transfer 7 the video counts as HDR; with standard 6 and
                    // transfer 3 it does not.
                    final long colorStandard = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.COLOR_STANDARD));
                    final int colorTransfer = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.COLOR_TRANSFER));
                    // BT.2020 color standard with ST 2084 (6) or HLG (7) transfer
                    final boolean isHdr = colorStandard == 6
                            && (colorTransfer == 6
                            || colorTransfer == 7);
                    data.setIsHdr(isHdr);

                    // The cinema flag is looked up only when the Cinema Pro dependency is
                    // available, using this row's id and DATA path.
                    if (DependencyManager.isAvailable(mContext, CommonDependency.CINEMA_PRO)) {
                        loadAndSetCinemaFrag(data, id, path);
                    }
                    // Set last, so a SQLiteException thrown partway leaves row false even though
                    // id may already hold the row's id.
                    row = true;
                }
            } catch (SQLiteException e) {
                Logger.w("Exception occurred while querying media store", e);
            } finally {
                // Runs on every path, including after an exception, so the cursor is always
                // closed.
                cursor.close();
            }
        }

        // Without a row the title comes from the URI's last segment and can be null.
        if (!row) {
            data.setTitle(getFileNameFromUri());
        }

        Uri contentUri;
        // With id 42 the content URI becomes the external video URI with /42 appended, and it is
        // also stored as the MediaStore URI. Without a row only an empty parsed URI is set, never
        // null.
        if (id > -1) {
            contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            data.setMediaStoreUri(contentUri);
        } else {
            contentUri = Uri.parse("");
        }
        data.setContentUri(contentUri);
    }

    /**
     * Return whether the file is a Camera content or not
     * @param data VideoMetadata
     * @return true if Camera content, false otherwise
     */
    private boolean isCameraContent(VideoMetadata data) {
        // A null URI counts as not camera content.
        boolean result = false;
        Uri uri = data.getUri();
        if (uri != null) {
            result = StoragePathUtil.isCameraFolder(mContext, uri.getPath());
        }
        return result;
    }

    /**
     * Get a integer column if within bounds and available.
     *
     * @param cursor The cursor
     * @param column The column name
     * @param defaultValue The value to return if is not present in the cursor
     * @return Int value or default value
     */
    private int getInt(Cursor cursor, String column, int defaultValue) {
        // A closed cursor or a missing column (index -1) both yield the default.
        if (cursor.isClosed()) {
            return defaultValue;
        }
        int index = cursor.getColumnIndex(column);
        if (index >= 0) {
            return cursor.getInt(index);
        }
        return defaultValue;
    }

    /**
     * Get the filename from the uri.
     *
     * @return The name of the file of the current uri (without its extension name)
     */
    private String getFileNameFromUri() {
        // A last segment of clip.final.mp4 gives clip.final, because the cut is at the last dot. A
        // name with no dot, or an empty segment, gives null.
        String name = mUri.getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        int extIndex = name.lastIndexOf(".");
        if (extIndex == NO_IX) {
            return null;
        }
        return name.substring(0, extIndex);
    }

    /**
     * A null split leaves the flag untouched; a null helper sets it false. The helper is opened
     * with false here, where CinemaFlagUpdateTask opens it with true, and try-with-resources
     * closes it.
     */
    private void loadAndSetCinemaFrag(VideoMetadata data, long id, String path) {
        String[] split = CinemaContentFileHelper.splitContentPath(path);
        if (split != null) {
            try (final CinemaProjectDatabaseHelper cinemaDbHelper
                         = CinemaProjectDatabaseHelper.open(split[0], false)) {
                data.setCinemaFlagged(cinemaDbHelper != null && cinemaDbHelper.isFlagged(id, split[1]));
            }
        }
    }
}
