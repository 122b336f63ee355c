package com.sonyericsson.album.online.sync;

import android.net.Uri;

/**
 * General {@link Exception} thrown if something goes wrong with the sync.
 */
public class SyncException extends Exception {

    /**
     * Fixed so the serialized form stays the same across builds.
     */
    private static final long serialVersionUID = 1L;
    private final Uri mUri;

    /**
     * Returns the {@link Uri} couldn't be retrieved/processed.
     *
     * @return The Uri.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Creates an instance of this {@link Exception}.
     *
     * @param uri The {@link Uri} failed to process.
     */
    public SyncException(Uri uri) {
        this(uri, null);
    }

    /**
     * Creates an instance of this {@link Exception}.
     *
     * @param uri The {@link Uri} failed to process.
     * @param message Additional info about the fail.
     */
    public SyncException(Uri uri, String message) {
        // The message reads "Failed to open <uri> (<message>)"; a null message drops the part in
        // parentheses.
        super("Failed to open " + uri
                + (message != null ? " (" + message + ")" : ""));
        mUri = uri;
    }
}
