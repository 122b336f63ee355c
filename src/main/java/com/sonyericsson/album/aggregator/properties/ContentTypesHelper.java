/*
 * Maps a media-store URI to its content type: a files URI gives all local content without
 * sequential images, an image URI gives local images, a video URI gives videos, and anything else
 * gives UNKNOWN.
 */
package com.sonyericsson.album.aggregator.properties;

import android.net.Uri;

import com.sonyericsson.album.util.MediaStoreUtil;

public final class ContentTypesHelper {

    private ContentTypesHelper() {}

    public static ContentTypes getContentType(Uri uri) {
        if (MediaStoreUtil.isMediaStoreFilesUri(uri))
            return ContentTypes.LOCAL_ALL_NO_SEQUENTIAL_IMAGES;
        else if (MediaStoreUtil.isMediaStoreImageUri(uri))
            return ContentTypes.LOCAL_IMAGE;
        else if (MediaStoreUtil.isMediaStoreVideoUri(uri))
            return ContentTypes.VIDEOS;
        else {
            return ContentTypes.UNKNOWN;
        }
    }
}
