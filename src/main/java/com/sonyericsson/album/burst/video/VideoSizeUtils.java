package com.sonyericsson.album.burst.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;

import java.util.List;

/**
 * Helper for choosing video sizes the device's encoder can take.
 */
final class VideoSizeUtils {

    private static final String MIME_TYPE_VIDEO_AVC = "video/avc";

    /**
     * Full HD: 1080 lines are not a whole number of 16-line macroblocks, so some encoders need a
     * bigger buffer than the frame.
     */
    private static final int FULL_HD_WIDTH = 1920;
    private static final int FULL_HD_HEIGHT = 1080;

    private VideoSizeUtils() {
    }

    /**
     * Tells whether the encoder the animated photo is written with cannot take a full HD frame
     * as is, so that a size of whole macroblocks (1792x1008) has to be used instead.
     *
     * @return true if the smaller 16:9 size must be used.
     */
    static boolean shouldUseBufferSizeWorkaround() {
        List<MediaCodecInfo> codecs = new CodecFinder(MIME_TYPE_VIDEO_AVC,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                .excludeDecoder(true)
                .setExcludedNamePrefixes(new String[] {"OMX.google"})
                .find();
        if (codecs.isEmpty()) {
            return false;
        }
        MediaCodecInfo.VideoCapabilities capabilities = codecs.get(0)
                .getCapabilitiesForType(MIME_TYPE_VIDEO_AVC).getVideoCapabilities();
        return capabilities != null
                && !(capabilities.isSizeSupported(FULL_HD_WIDTH, FULL_HD_HEIGHT)
                        && capabilities.isSizeSupported(FULL_HD_HEIGHT, FULL_HD_WIDTH));
    }
}
