package com.velnenor.picnic.disklrucache.metadata;

import android.graphics.Bitmap;

/**
 * Thumbnail metadata
 */
public interface ThumbnailRecord extends CachedImage {
    /**
     * @return The original image key.
     */
    String getRecordKey();

    /**
     * @return The thumbnail domain.
     * @see ThumbnailSearchValue.
     */
    String getArea();

    /**
     * @return The width of the thumbnail in pixels.
     * @see ThumbnailSearchValue.
     */
    int getWidth();

    /**
     * @return The height of the thumbnail in pixels.
     * @see ThumbnailSearchValue.
     */

    int getHeight();

    /**
     * @return The pixel quality of the thumbnail.
     * @see ThumbnailSearchValue.
     */

    Bitmap.Config getQuality();

    /**
     * @return The timestamp that the original file was last modified in epoch milliseconds.
     * @see ThumbnailSearchValue.
     */
    Long getOriginalFileDate();
}
