/*
 * Wraps a ContentResolver so that deletes aimed at the extended media store URI go to the standard
 * media store URI instead. A static UriMatcher is filled once from SomcMediaStoreHelper, when that
 * helper yields a URI. It recognises two forms: the directory form, and the single-row form ending
 * in a numeric id. delete() rewrites a matching URI, queries it with the same selection, and calls
 * the real delete only when at least one row matches.
 */
package com.sonyericsson.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;

public class ContentResolverProxy {

    /**
     * Stays empty when no extended URI is available, so every URI then falls to the default case
     * and is used unchanged.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SEMC_MEDIA_STORE_EXTENDED_FILE = 1;
    private static final int SEMC_MEDIA_STORE_EXTENDED_FILE_ID = 2;

    static {
        Uri somcContentUri = SomcMediaStoreHelper.getSomcMediaStoreContentUri();
        if (somcContentUri != null) {
            sUriMatcher.addURI(somcContentUri.getAuthority(), somcContentUri.getPath(), SEMC_MEDIA_STORE_EXTENDED_FILE);
            // The "/#" pattern matches exactly one numeric trailing segment, such as the id 42 in
            // a path ending /42.
            sUriMatcher.addURI(somcContentUri.getAuthority(), somcContentUri.getPath() + "/#", SEMC_MEDIA_STORE_EXTENDED_FILE_ID);
        }
    }

    private final ContentResolver mResolver;

    public static ContentResolverProxy create(@NonNull Context context) {
        return new ContentResolverProxy(context.getContentResolver());
    }

    public static ContentResolverProxy create(@NonNull ContentResolver cr) {
        return new ContentResolverProxy(cr);
    }

    private ContentResolverProxy(@NonNull ContentResolver cr) {
        mResolver = cr;
    }

    public int delete(@NonNull Uri uri, String where, String[] selectionArgs) {
        String lastSegment;
        switch (sUriMatcher.match(uri)) {
            case SEMC_MEDIA_STORE_EXTENDED_FILE:
                uri = SomcMediaStoreHelper.getMediaStoreContentUri();
                break;

            case SEMC_MEDIA_STORE_EXTENDED_FILE_ID:
                lastSegment = uri.getLastPathSegment();
                // Keeps the row id, so an extended URI ending /42 becomes the standard content URI
                // with /42 appended.
                uri = Uri.withAppendedPath(SomcMediaStoreHelper.getMediaStoreContentUri(), lastSegment);
                break;

            default:
        }
        Cursor cursor = mResolver.query(uri, null, where, selectionArgs, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return mResolver.delete(uri, where, selectionArgs);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the query gives a null cursor or no rows; nothing is deleted and 1 is
        // returned.
        return 1;
    }
}
