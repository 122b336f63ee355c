package com.sonyericsson.album.util;

import com.sonyericsson.album.list.AlbumItem;

import java.util.Locale;

/**
 * Static class used for handling content type checks throughout the
 * application.
 */
public final class ContentTypeUtils {

    /**
     * Private constructor to hide the default public one.
     */
    private ContentTypeUtils() {
        // No implementation needed.
    }

    /**
     * Checks if content type is a video.
     * @param contentType The content type to check.
     * @return True if it's a video.
     */
    public static boolean isVideo(String contentType) {
        if (contentType != null) {
            // Locale.US keeps case folding independent of the device locale. Only the prefix is
            // checked, so "VIDEO/mp4" and any type starting with "video" match.
            String lowercaseContentType = contentType.toLowerCase(Locale.US);
            return lowercaseContentType.startsWith("video");
        }
        return false;
    }

    /**
     * Returns true if the album item is a video.
     *
     * @param albumItem The album item that has been processed.
     * @return True if the album item is a video else false.
     */
    public static boolean isVideo(AlbumItem albumItem) {
        // Uses the item's media type rather than a mime string, and null gives false.
        return albumItem != null && MediaType.VIDEO.equals(albumItem.getMediaType());
    }

    /**
     * Checks if content type is an image.
     * @param contentType The content type to check.
     * @return True if it's an image.
     */
    public static boolean isImage(String contentType) {
        if (contentType != null) {
            String lowercaseContentType = contentType.toLowerCase(Locale.US);
            return lowercaseContentType.startsWith("image");
        }
        return false;
    }

    /**
     * Returns true if the album item is an image, false otherwise.
     *
     * @param albumItem The album item in question.
     * @return True if image.
     */
    public static boolean isImage(AlbumItem albumItem) {
        return albumItem != null && MediaType.IMAGE.equals(albumItem.getMediaType());
    }
}
