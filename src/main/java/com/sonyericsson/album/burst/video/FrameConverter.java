package com.sonyericsson.album.burst.video;

/**
 * Implementations take width*height ARGB_8888 pixels and return bytes in the codec's input color
 * format.
 */
interface FrameConverter {

    /**
     * Convert pixel color format to the format which is supported by
     * the codec.
     *
     * @param width the width of the frame.
     * @param height the height of the frame.
     * @param pixels the target pixels in ARGB_8888 format.
     * @return the pixel information in the array with the color format.
     */
    byte[] convert(int width, int height, int[] pixels);
}
