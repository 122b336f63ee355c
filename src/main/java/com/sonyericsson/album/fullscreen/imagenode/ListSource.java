package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.util.MediaType;

import java.util.Set;

/**
 * An interface for getting image node from some list.
 */
public interface ListSource {

    /**
     * Gets the current image node.
     *
     * @param maxWidth The node maximum width.
     * @param maxHeight The node maximum height.
     * @return A image node.
     */
    ImageNode getCurrentImage(float maxWidth, float maxHeight);

    /**
     * Gets the next image node.
     *
     * @param currentImage The current image node.
     * @param maxWidth The next node maximum width.
     * @param maxHeight The next node maximum height.
     * @param wrap True for looped wrapping; otherwise false.
     * @param mediaTypesFilter Whitelist for media types, or null if no filtering should be done.
     * @return A image node.
     */
    ImageNode getNextImage(ImageNode currentImage, float maxWidth, float maxHeight,
                           boolean wrap, Set<MediaType> mediaTypesFilter);

    /**
     * Gets the previous image node.
     *
     * @param currentImage The current image node.
     * @param maxWidth The previous node maximum width.
     * @param maxHeight The previous node maximum height.
     * @param wrap True for looped wrapping; otherwise false.
     * @param mediaTypesFilter Whitelist for media types, or null if no filtering should be done.
     * @return A image node.
     */
    ImageNode getPrevImage(ImageNode currentImage, float maxWidth, float maxHeight,
                           boolean wrap, Set<MediaType> mediaTypesFilter);
}
