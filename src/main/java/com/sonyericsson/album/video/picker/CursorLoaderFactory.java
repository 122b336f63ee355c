/*
 * Hands out the CursorLoader for the video picker: a new one built from the given query arguments,
 * or, once setCursorLoader has stored a loader, that same instance on every call with the
 * arguments ignored.
 */
package com.sonyericsson.album.video.picker;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

/**
 * Factory for returning CursorLoader.
 */
public class CursorLoaderFactory {

    private static CursorLoader mCursorLoader;

    private CursorLoaderFactory() {
    }

    public static CursorLoader createNewCursorLoader(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        if (mCursorLoader == null) {
            return new CursorLoader(context, uri, projection, selection, selectionArgs,
                    sortOrder);
        }
        return mCursorLoader;
    }

    public static void setCursorLoader(CursorLoader loader) {
        mCursorLoader = loader;
    }
}
