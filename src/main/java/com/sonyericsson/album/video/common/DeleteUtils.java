package com.sonyericsson.album.video.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;

/**
 * The utility to delete a video.
 */
public class DeleteUtils
{
    /** The listener for onDeleted event */
    public interface OnDeletedListener {
        /** Called after deleting successfully */
        public void onDeleted(Context context, String filePath);
    }

    /**
     * Only exactly one deleted row counts as success. No match (0), several rows sharing the path,
     * or -1 from an exception all report failure.
     */
    private static final int SUCCESS = 1;

    private DeleteUtils() {
    }

    /**
     * Deletes a video and its related cached and cinema data.
     *
     * @param context Application context
     * @return true if delete success
     */
    public static boolean deleteItem(Context context, DeleteUtils.OnDeletedListener listener,
            String path, Uri videoUri) {
        // context must not be null; it is dereferenced here.
        boolean deleted = deleteItemInternal(context.getContentResolver(), path);

        // Cinema data, cached bitmaps and the listener are only touched once the media row is
        // gone.
        if (deleted) {
            deleteCinemaFlagInfo(path, videoUri);
            // An empty path skips cache clearing and the listener, but the cinema cleanup above
            // still runs.
            if (!TextUtils.isEmpty(path)) {
                BitmapManager.getInstance().clearCache(path);
                if (listener != null) {
                    listener.onDeleted(context, path);
                }
            }
        }

        return deleted;
    }

    /**
     * Delete a video without android intent.
     *
     * @param cr The content resolver.
     * @param path The data column(file path) of media.
     * @return true if delete succeeded.
     */
    private static boolean deleteItemInternal(ContentResolver cr, String path) {
        int nDeleted = delete(cr, path);
        return nDeleted == SUCCESS;
    }

    /**
     * Deletes video in Android Media database
     *
     * @param cr The content resolver.
     * @param path The data column(file path) of media.
     * @return Succeed, return the number of rows deleted. Otherwise, return -1.
     */
    private static int delete(ContentResolver cr,String path) {
        // Only the external video collection is searched, matching the exact file path in the DATA
        // column.
        Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[] { path };

        // Stays -1 if the resolver throws. The exception is logged and not rethrown.
        int nRet = -1;
        try {
            nRet = cr.delete(videosUri, selection, selectionArgs);
        } catch (Exception e) {
            Logger.w("delete caught an exception: " + e.toString());
        }

        return nRet;
    }

    private static void deleteCinemaFlagInfo(String path, Uri videoUri) {
        String[] args = CinemaContentFileHelper.splitContentPath(path);
        // Null means there is no cinema data to clean up for this path.
        if (args == null) {
            return;
        }
        // try-with-resources closes the helper and skips closing when open returns null. A failure
        // here, including parseId on a URI without a numeric last segment, is only logged, and the
        // delete still reports success.
        try (CinemaProjectDatabaseHelper databaseHelper = CinemaProjectDatabaseHelper.open(args[0], true)) {
            if (databaseHelper != null) {
                databaseHelper.delete(ContentUris.parseId(videoUri), args[1]);
            }
        } catch (Exception e) {
            Logger.w("Failed to delete content info.", e.getCause());
        }
    }
}
