// Stand-in for Firebase JobDispatcher (not served by any registry): a content URI a job watches.
package com.firebase.jobdispatcher;

import android.net.Uri;

/**
 * A content URI a job watches, with flags (1: descendants too).
 */
public final class ObservedUri {

    private final Uri mUri;
    private final int mFlags;

    /**
     * @param uri the URI
     * @param flags 1 to watch descendants too
     */
    public ObservedUri(Uri uri, int flags) {
        mUri = uri;
        mFlags = flags;
    }

    /** @return the URI */
    public Uri getUri() {
        return mUri;
    }

    /** @return the flags */
    public int getFlags() {
        return mFlags;
    }
}
