package com.sonyericsson.album.burst.video;

import java.util.List;

/**
 * The width, height and orientation apply to every frame in originalFrames.
 */
interface FrameMetadataCreator<T> {

    /**
     * Create frames.
     * @param originalFrames original frames.
     * @param width frame width.
     * @param height frame height.
     * @param frameOrientation frame orientation.
     */
    List<FrameMetadata> create(List<T> originalFrames, int width, int height,
            FrameMetadata.FrameOrientation frameOrientation);
}
