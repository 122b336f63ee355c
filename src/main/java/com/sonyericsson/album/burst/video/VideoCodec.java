/*
 * Wraps an encoder together with the input width, height and colour format it was configured for,
 * so frame producers can size and convert their pixels to match. The other methods pass straight
 * through to MediaCodec, so its usual order holds: start, exchange input and output buffers, then
 * stop and release.
 */
package com.sonyericsson.album.burst.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * A configured encoder with the frame size and colour format its input takes.
 */
class VideoCodec {

    /**
     * Owned by this wrapper; after release() no other method may be called on it.
     */
    private final MediaCodec mCodec;
    private final int mInputContentWidth;
    private final int mInputContentHeight;
    /**
     * The colour format set in the encoder's format; the bytes queued into input buffers must be
     * laid out this way.
     */
    private final int mInputColorFormat;

    VideoCodec(@NonNull MediaCodec codec, int width, int height, int colorFormat) {
        mCodec = codec;
        mInputContentWidth = width;
        mInputContentHeight = height;
        mInputColorFormat = colorFormat;
    }

    int getInputContentWidth() {
        return mInputContentWidth;
    }

    int getInputContentHeight() {
        return mInputContentHeight;
    }

    int getInputColorFormat() {
        return mInputColorFormat;
    }

    void start() {
        mCodec.start();
    }

    void stop() {
        mCodec.stop();
    }

    void release() {
        mCodec.release();
    }

    int dequeueInputBuffer(long timeoutUs) {
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    ByteBuffer getInputBuffer(int index) {
        return mCodec.getInputBuffer(index);
    }

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    ByteBuffer getOutputBuffer(int index) {
        return mCodec.getOutputBuffer(index);
    }

    void releaseOutputBuffer(int index, boolean render) {
        mCodec.releaseOutputBuffer(index, render);
    }
}
