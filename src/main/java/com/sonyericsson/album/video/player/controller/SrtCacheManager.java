package com.sonyericsson.album.video.player.controller;

import android.content.Context;

import com.sonyericsson.album.video.common.FileDecoder;

/**
 * Gives the path of a sidecar SRT subtitle file that the subtitle parser can read: the file
 * decoded to UTF-8 in the external cache, or the file itself when it needs no decoding or cannot
 * be decoded.
 */
final class SrtCacheManager {

    /** Directory under the external cache holding the decoded subtitle files. */
    private static final String SRT_CACHE_DIR = "srt";

    private SrtCacheManager() {
    }

    /**
     * Gets the path of the UTF-8 version of an SRT file.
     * @param context The context
     * @param srtPath The path of the SRT file beside the video
     * @return The path to read the subtitles from
     */
    static String getSrtPath(Context context, String srtPath) {
        return FileDecoder.decodeToUTF8(context, srtPath, SRT_CACHE_DIR);
    }
}
