package com.sonyericsson.album.burst.video;

import android.media.MediaMuxer;

/**
 * Container formats the animated photo can be written in.
 */
enum VideoFileFormat {
    MP4(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    private final int mMuxerOutputFormat;

    VideoFileFormat(int muxerOutputFormat) {
        mMuxerOutputFormat = muxerOutputFormat;
    }

    /**
     * @return the MediaMuxer output format.
     */
    int getMuxerOutputFormat() {
        return mMuxerOutputFormat;
    }
}
