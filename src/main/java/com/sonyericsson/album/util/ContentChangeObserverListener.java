package com.sonyericsson.album.util;

import android.net.Uri;

/**
 * ContentChangeObserverListener.
 */
public interface ContentChangeObserverListener {
    /**
     * Called when the content of the observer observes that the content at the
     * given location has changed.
     *
     * @param uri The URI that changed as a uri, or null if not known.
     */
    public void onContentChange(Uri uri);
}
