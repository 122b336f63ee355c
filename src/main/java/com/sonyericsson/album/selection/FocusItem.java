/*
 * Immutable pairing of a content URI with its file path; neither is checked, so either may be
 * null.
 */
package com.sonyericsson.album.selection;

import android.net.Uri;

public class FocusItem {
    private final Uri mUri;
    private final String mFilePath;

    public FocusItem(Uri uri, String filePath) {
        mUri = uri;
        mFilePath = filePath;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
