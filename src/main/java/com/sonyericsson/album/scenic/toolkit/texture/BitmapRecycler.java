package com.sonyericsson.album.scenic.toolkit.texture;

import com.velnenor.picnic.DecodedImage;

/**
 * Interface for recycling a DecodedImage.
 */
public interface BitmapRecycler {
    /**
     * Recycle this DecodedImage resources.
     *
     * @param bitmap The bitmap to recycle.
     */
    void recycle(DecodedImage bitmap);
}
