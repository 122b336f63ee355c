package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;

/**
 * Utility functions for dealing with DownloadProvider.
 */
public final class DownloadUtils {

    private static final String DOWNLOAD_PROVIDER_AUTHORITY = "downloads";
    private static final String[] DOWNLOAD_PROJECTION = {"mediaprovider_uri"};

    private DownloadUtils() {
    }

    /**
     * Check whether an URI is a DownloadProvider URI.
     *
     * @param uri The URI
     * @return true if the URI is a DownloadProvider URI.
     */
    public static boolean isDownloadsUri(Uri uri) {
        // Needs both the content scheme and the "downloads" authority.
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && DOWNLOAD_PROVIDER_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * For a given DownloadProvider URI, find the corresponding MediaProvider URI.
     * Returns null if either the URI isn't a DownloadProvider URI, or if we aren't
     * allowed to access it.
     * @param contentResolver {@link ContentResolver}
     * @param uri DownloadProvider URI
     * @return {@link Uri} MediaProvider URI
     */
    public static Uri resolveMediaProviderUri(ContentResolver contentResolver, Uri uri) {
        Uri mediaUri = null;
        // try-with-resources closes the cursor, and a null cursor is allowed.
        try (Cursor cursor = QueryWrapper.query(contentResolver, uri, DOWNLOAD_PROJECTION)) {
            if (cursor != null && cursor.moveToFirst()) {
                String mediaUriString = cursor.getString(
                    cursor.getColumnIndex(DOWNLOAD_PROJECTION[0]));
                // A null or empty stored value leaves the result null.
                if (!TextUtils.isEmpty(mediaUriString)) {
                    mediaUri = Uri.parse(mediaUriString);
                }
            }
        } catch (SecurityException exception) {
            Logger.e("Failed to create MediaProvider uri from " + uri, exception);
        }
        return mediaUri;
    }
}
