package com.velnenor.socialengine.plugins.common;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens the data of an image uri: local content, files and resources through the content
 * resolver, a plain path as a file, and http(s) uris over the network.
 */
public final class ImageUriHelper {

    private ImageUriHelper() {
    }

    /**
     * Opens a new stream on the image; the caller closes it.
     *
     * @param context the context
     * @param uri the image uri
     * @return the stream
     * @throws FileNotFoundException when the image does not exist
     * @throws IOException when a remote image cannot be opened
     */
    public static InputStream createInputStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        if (scheme == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("No data for " + uri);
        }
        return in;
    }
}
