package com.velnenor.socialengine.plugins.common;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * The OnlineCursor provides a generic way for different plugin implementations to provide extra
 * meta data to the return value in
 * {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
 * String)}.
 */
@SuppressWarnings("javadoc")
public class OnlineCursor extends MatrixCursor {

    private final Bundle mExtras;

    public OnlineCursor(String[] columnNames) {
        super(columnNames);
        // Created once per cursor. getExtras returns this same mutable instance, so values a
        // plugin puts into it are seen by every later reader.
        mExtras = new Bundle();
    }

    /**
     * Returns the private extra bundle of this object. Can be used to provide extra information to
     * the return value in {@link android.content.ContentProvider#query(android.net.Uri, String[], String,
     * String[], String)}.
     */
    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
