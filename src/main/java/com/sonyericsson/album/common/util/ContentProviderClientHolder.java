/*
 * Wraps a content provider client so it can be used in try-with-resources and released the way the
 * running SDK level supports.
 */
package com.sonyericsson.album.common.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class ContentProviderClientHolder implements AutoCloseable {

    private final ContentProviderClient mClient;

    private ContentProviderClientHolder(ContentProviderClient client) {
        mClient = client;
    }

    public static ContentProviderClientHolder acquire(Context context, Uri uri) {
        // The resolver returns null when no provider matches the URI; getClient then returns null,
        // and close does nothing.
        return new ContentProviderClientHolder(context.getContentResolver().acquireContentProviderClient(uri));
    }

    public ContentProviderClient getClient() {
        return mClient;
    }

    @Override
    public void close() {
        if (mClient == null) {
            return;
        }
        // ContentProviderClient.close exists only from SDK 24 (N); older versions offer only
        // release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mClient.close();
        } else {
            mClient.release();
        }
    }
}
