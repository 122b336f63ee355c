package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.picnic.DecodedImage;

/**
 * UI items that is able to load images MUST implement this.
 */
public interface ImageUiItem {

    /**
     * Transforms the datastructure to a texture and sets it on the background.
     * @param texture The data to put into the texture
     * @param imageWidth The width of the texture in pixels.
     * @param imageHeight The height of the texture in pixels.
     * @param recycler The recycler to use for the texture data
     */
    void displayImage(DecodedImage texture, int imageWidth, int imageHeight, int currentQuality, int orientation,
            int type, BitmapRecycler recycler);

    /**
     * Display the missing image.
     * @param mediaTypeImageVideo Image or video.
     * @param currentQuality Quality of image.
     */
    void displayMissingImage(MediaType mediaTypeImageVideo, int currentQuality);

    /**
     * Display a solid color.
     */
    void displaySolidColor();
}
