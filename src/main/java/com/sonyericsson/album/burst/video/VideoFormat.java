/*
 * Holds the encoder choice (MIME type, codec info, colour format) and rate settings given through
 * chained setters. build() turns them into a MediaFormat for one frame size, creates the named
 * codec and configures it as an encoder. It returns a VideoCodec that carries the size and colour
 * format, or null when creation or configuration fails.
 */
package com.sonyericsson.album.burst.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.debug.Logger;

import java.io.IOException;

/**
 * Encoder settings of the animated photo; builds a configured encoder for a frame size.
 */
class VideoFormat {

    private final String mMimeType;
    private final MediaCodecInfo mCodecInfo;
    private final int mColorFormat;
    /**
     * Bit rate, I-frame interval and fps stay 0 until their setters are called, and build() writes
     * them as they stand, so set them before building.
     */
    private int mBitRate;
    private int mIFrameInterval;
    private int mFps;

    VideoFormat(@NonNull String mimeType, @NonNull MediaCodecInfo codecInfo, int colorFormat) {
        mMimeType = mimeType;
        mCodecInfo = codecInfo;
        mColorFormat = colorFormat;
    }

    VideoFormat setBitRate(int bitRate) {
        mBitRate = bitRate;
        return this;
    }

    VideoFormat setIFrameInterval(int iFrameInterval) {
        mIFrameInterval = iFrameInterval;
        return this;
    }

    VideoFormat setFps(int fps) {
        mFps = fps;
        return this;
    }

    /**
     * Creates and configures the encoder.
     *
     * @param width the frame width.
     * @param height the frame height.
     * @return the encoder, or null if the codec refuses the settings.
     */
    @Nullable
    VideoCodec build(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(mMimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        // Declared outside the try so the catch can release a codec that was created but then
        // failed to configure.
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createByCodecName(mCodecInfo.getName());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return new VideoCodec(codec, width, height, mColorFormat);
        } catch (IOException | RuntimeException e) {
            Logger.w("Could not create encoder " + mCodecInfo.getName() + ": " + e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }
}
