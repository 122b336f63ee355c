package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * This interface represents a decoded image, as delivered by
 * {@link ImageCache.ImageListener#onImageRetrieveSuccess(DecodedImage, Object)}.
 */
public interface DecodedImage {

    /**
     * Returns the width of the stored data.
     *
     * @return Width in pixels.
     */
    int getWidth();

    /**
     * Returns the height of the stored data.
     *
     * @return Height in pixels.
     */
    int getHeight();

    /**
     * Returns the width of the picture before decoding.
     *
     * @return Width in pixels.
     */
    int getSourceWidth();

    /**
     * Returns the height of the picture before decoding.
     *
     * @return Height in pixels.
     */
    int getSourceHeight();

    /**
     * Returns the amount of rotation performed on the picture after decoding.
     *
     * @return Rotation in degrees.
     */
    int getSourceRotation();

    /**
     * Reconfigure the image data to new dimensions and configuration.
     *
     * @param width The new width in pixels.
     * @param height The new height in pixels.
     * @param config The new configuration.
     * @return True if the image could be reconfigured, false if not.
     */
    boolean reconfigure(int width, int height, Bitmap.Config config);

    /**
     * Returns the actual image data.
     *
     * @return The image data.
     */
    Bitmap getData();

    /**
     * Returns a copy of this image.
     *
     * @return The copy of this image.
     */
    DecodedImage copy();

    /**
     * Makes this DecodedImage instance no longer own the image data.
     */
    void invalidateData();

    /**
     * Releases the resources of this image.
     */
    void recycle();
}
