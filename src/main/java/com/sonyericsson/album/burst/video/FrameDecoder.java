package com.sonyericsson.album.burst.video;

/**
 * T describes the source and R is the decoded frame. Callers must handle null.
 */
interface FrameDecoder<T, R> {
    /**
     * Decode the target data to the frame data with the
     * specified width and height. This methods may return the
     * null if any error occurs.
     *
     * @param source the data.
     * @param width the target frame width.
     * @param height the target frame height.
     * @return the frame data.
     */
    R decode(T source, int width, int height);
}
