package com.sonyericsson.album.selection;

import android.net.Uri;

import com.sonyericsson.album.io.MediaFileUtils;

/**
 * Holds the file path and the content URI of a saved image. Neither field can change after
 * construction.
 */
public class SavedItem {
    private final String mFilePath;
    private final Uri mUri;

    public static SavedItem fromResult(MediaFileUtils.Result result) {
        // A null result gives a null SavedItem, so callers must check for null.
        if (result == null) {
            return null;
        }
        return new SavedItem(result.getFilePath(), result.getContentUri());
    }

    /**
     * Constructor for SavedItem.
     *
     * @param filePath file path of the saved image
     * @param uri content URI of the saved image
     */
    public SavedItem(String filePath, Uri uri) {
        mFilePath = filePath;
        mUri = uri;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "[Path=" + mFilePath + ", URI=" + mUri + "]";
    }
}
