/*
 * Finds AVC (video/avc) encoders that accept YUV420 semi-planar input, leaving out decoders and
 * codecs whose names start with a listed prefix. It also builds the VideoFormat that the encode
 * task places in its request. isEncoderAvailable runs the search once and caches the answer.
 * createVideoFormat searches again on each call and takes the first match with a fixed bit rate,
 * key-frame interval and frame rate.
 */
package com.sonyericsson.album.burst.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The helper class for animated photo encode operations.
 */
public final class AnimatedPhotoEncodeUtils {

    private static final String MIME_TYPE_VIDEO_AVC = "video/avc";
    /**
     * Only this input color format is searched for, and AnimatedPhotoEncoder has a converter
     * registered for it.
     */
    private static final int COLOR_FORMAT = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    private static final int DEFAULT_FRAME_RATE_FPS = 30;
    private static final int DEFAULT_I_FRAME_INTERVAL_SECOND = 1;
    /**
     * 12,000,000 bits per second, used with a key frame every second and 30 frames per second.
     */
    private static final int DEFAULT_BIT_RATE_BPS = 12000000;

    private static final boolean EXCLUDE_DECODER = true;
    private static final String[] EXCLUDED_CODEC_NAME_PREFIXES = new String[] {
            "OMX.google"
    };
    /**
     * Null until the first isEncoderAvailable call; the synchronized method sets it at most once.
     */
    private static Boolean sIsEncoderAvailable; // lazy load.

    /**
     * Checks the availability of the encoder.
     *
     * @return true if the encoder is available, false otherwise.
     */
    public static synchronized boolean isEncoderAvailable() {
        if (sIsEncoderAvailable != null) {
            return sIsEncoderAvailable;
        }
        // A copy of the prefix array is passed so CodecFinder cannot change the shared constant.
        sIsEncoderAvailable = isEncoderAvailable(
                MIME_TYPE_VIDEO_AVC,
                COLOR_FORMAT,
                EXCLUDE_DECODER,
                EXCLUDED_CODEC_NAME_PREFIXES.clone()
        );
        return sIsEncoderAvailable;
    }

    private static boolean isEncoderAvailable(@NonNull String mimeType, int colorFormat, boolean excludeDecoder,
            @NonNull String[] excludedPrefixes) {
        List<MediaCodecInfo> infos = getCodecs(mimeType, colorFormat, excludeDecoder, excludedPrefixes);
        return !infos.isEmpty();
    }

    /**
     * Gets available encoders.
     *
     * @return available encoders.
     */
    @NonNull
    private static List<MediaCodecInfo> getCodecs() {
        return getCodecs(
                MIME_TYPE_VIDEO_AVC,
                COLOR_FORMAT,
                EXCLUDE_DECODER,
                EXCLUDED_CODEC_NAME_PREFIXES.clone()
        );
    }

    private static List<MediaCodecInfo> getCodecs(@NonNull String mimeType, int colorFormat,
            boolean excludeDecoder, @NonNull String[] excludedPrefixes) {
        // The order of the list CodecFinder returns decides which codec createVideoFormat picks.
        return new CodecFinder(mimeType, colorFormat)
                .excludeDecoder(excludeDecoder)
                .setExcludedNamePrefixes(excludedPrefixes)
                .find();
    }

    @Nullable
    static VideoFormat createVideoFormat() {
        // Searches again instead of using the cached flag; returns null when no codec matches and
        // otherwise takes the first one.
        List<MediaCodecInfo> codecs = getCodecs();
        if (codecs.isEmpty()) {
            return null;
        }
        MediaCodecInfo codec = codecs.get(0);
        String mimeType = MIME_TYPE_VIDEO_AVC;
        int colorFormat = COLOR_FORMAT;
        int bitRate = DEFAULT_BIT_RATE_BPS;
        int iFrameInterval = DEFAULT_I_FRAME_INTERVAL_SECOND;
        int frameRate = DEFAULT_FRAME_RATE_FPS;
        return createVideoFormat(codec, mimeType, colorFormat, bitRate, iFrameInterval, frameRate);
    }

    @NonNull
    private static VideoFormat createVideoFormat(@NonNull MediaCodecInfo codec, @NonNull String mimeType,
            int colorFormat, int bitRate, int iFrameInterval, int frameRate) {
        return new VideoFormat(mimeType, codec, colorFormat)
                .setBitRate(bitRate)
                .setIFrameInterval(iFrameInterval)
                .setFps(frameRate);
    }

    private AnimatedPhotoEncodeUtils() {
        // Static class must not be instantiated.
    }
}
