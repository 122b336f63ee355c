package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Convert a plain path Uri to a file Uri.
 */
public final class UriConverter {
    /**
     * Convert a uri that is neither file, content nor online content to a file uri.
     * @param context Application's context
     * @param uri The uri to convert
     * @return File uri, which is the same as input if you input file/content/online uri.
     */
    public static Uri convertToFileUri(final Context context, final Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("null uri is not allowed");
        }
        String scheme = uri.getScheme();
        if ("file".equals(scheme) || VideoTypeChecker.isOnlineContent(context, uri)
                || "content".equals(scheme)) {
            return uri;
        }
        return Uri.fromFile(new File(uri.toString()));
    }
}
