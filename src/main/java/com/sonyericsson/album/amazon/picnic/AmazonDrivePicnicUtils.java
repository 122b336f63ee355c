package com.sonyericsson.album.amazon.picnic;

import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

/**
 * Amazon Drive utils for Picnic requests.
 */
public class AmazonDrivePicnicUtils {

    /**
     * Query key carrying the largest accepted width; code reading the URI must use the same key.
     */
    public static final String URI_PARAM_LARGEST_WIDTH = "lw"; //$NON-NLS-1$

    static final Uri URI = Uri.EMPTY.buildUpon().scheme("picnic").authority("album_amazon").build(); //$NON-NLS-1$ //$NON-NLS-2$


    /**
     * Returns a Picnic compatible URI for the Amazon Drive object identified by the given <code>objectId</code>.
     * @param objectId the object id of the object stored on Amazon Drive
     * @return the URI
     */
    public static Uri getUri(@NonNull String objectId) {
        return URI.buildUpon()
                .appendPath(objectId)
                .build();
    }

    /**
     * Returns a Picnic compatible URI for the Amazon Drive object identified by the given <code>objectId</code> using
     * the <code>largestWidth</code> when requesting the download.
     * @param objectId the object id of the object stored on Amazon Drive
     * @param largestWidth the largest accepted with
     * @return the URI
     */
    public static Uri getUri(@NonNull String objectId, @IntRange(from = 1) int largestWidth) {
        return URI.buildUpon()
                .appendPath(objectId)
                .appendQueryParameter(URI_PARAM_LARGEST_WIDTH, String.valueOf(largestWidth))
                .build();
    }
}
