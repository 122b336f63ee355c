package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.adapter.ItemAdapter;

/**
 * Creates Multi-image nodes.
 */
public interface MultiImageCreator {

    /**
     * Creates the Multi-image node.
     *
     * @param maxWidth The maximum width.
     * @param maxHeight The maximum height.
     * @param adapter The item adapter.
     * @return The node.
     */
    ImageNode createMultiImageNode(float maxWidth, float maxHeight, ItemAdapter adapter);
}
