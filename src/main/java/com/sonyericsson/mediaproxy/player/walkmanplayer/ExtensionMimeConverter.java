/*
 * Derives a MIME type string from the file extension at the end of a URI or path string.
 * getMimeType cuts off any query, takes the text after the last slash, and looks its extension up,
 * in lower case, in a fixed extension-to-type table built once when the class loads. It returns
 * null when there is no slash or the extension is not in the table, and application/unknown when
 * the path ends in a slash or the file name has no dot.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mime type from extension/url
 */

final class ExtensionMimeConverter {
    /**
     * Keys of mimeMap are all lower case because getMimeType lower-cases the extension before the
     * lookup.
     */
    private static final String FILEEXT_STR_AVI = "avi";
    private static final String FILEEXT_STR_MP4 = "mp4";
    private static final String FILEEXT_STR_3GP = "3gp";
    private static final String FILEEXT_STR_MP3 = "mp3";
    private static final String FILEEXT_STR_AAC = "aac";
    private static final String FILEEXT_STR_M4A = "m4a";
    private static final String FILEEXT_STR_WMA = "wma";
    private static final String FILEEXT_STR_WMV = "wmv";
    private static final String FILEEXT_STR_WAV = "wav";
    private static final String FILEEXT_STR_OMA = "oma";
    private static final String FILEEXT_STR_M2TS = "m2ts";
    private static final String FILEEXT_STR_MNV = "mnv";
    private static final String FILEEXT_STR_MGV = "mgv";
    private static final String FILEEXT_STR_MPG = "mpg";
    private static final String FILEEXT_STR_O4A = "o4a";
    private static final String FILEEXT_STR_O4V = "o4v";
    private static final String FILEEXT_STR_ODF = "odf";

    // mime type
    private static final String MIME_STR_AUDIO_MPG = "audio/mpeg";
    /**
     * Shared by the mp4 and mgv entries of mimeMap.
     */
    private static final String MIME_STR_VIDEO_MPEG = "video/mp4";
    private static final String MIME_STR_AUDIO_M4A = "audio/mp4";
    private static final String MIME_STR_AUDIO_WMA = "audio/x-ms-wma";
    private static final String MIME_STR_VIDEO_WMV = "video/x-ms-wmv";
    private static final String MIME_STR_AUDIO_AAC = "audio/aac";
    private static final String MIME_STR_AUDIO_WAV = "audio/wav";
    private static final String MIME_STR_AUDIO_OMA = "audio/x-sony-oma";
    private static final String MIME_STR_APPLICATION_ODEKAKE = "application/vnd.odekake.drm";
    private static final String MIME_STR_VIDEO_M2TS = "video/vnd.dlna.mpeg-tts";
    private static final String MIME_STR_VIDEO_MNV = "video/vnd.sony.mnv";
    private static final String MIME_STR_VIDEO_AVI = "video/avi";
    /**
     * Also returned directly by getMimeType for a path ending in a slash or a file name without a
     * dot, and mapped from mpg.
     */
    private static final String MIME_STR_APPLICATION_UNKNOWN = "application/unknown";

    /**
     * Marks the start of a query string, which getMimeType removes before looking for the
     * extension.
     */
    private static final char QUERY_DIVISION_CHAR = '?';

    // mgvはmp4
    private static final Map<String, String> mimeMap = new TreeMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            // Several extensions share a type: 3gp and m4a both give audio/mp4, mgv and mp4 give
            // video/mp4, and odf, o4a and o4v all give the same drm application type.
            put(ExtensionMimeConverter.FILEEXT_STR_WAV, ExtensionMimeConverter.MIME_STR_AUDIO_WAV);
            put(ExtensionMimeConverter.FILEEXT_STR_MP3, ExtensionMimeConverter.MIME_STR_AUDIO_MPG);
            put( ExtensionMimeConverter.FILEEXT_STR_OMA,
                 ExtensionMimeConverter.MIME_STR_AUDIO_OMA);
            put(ExtensionMimeConverter.FILEEXT_STR_MP4, ExtensionMimeConverter.MIME_STR_VIDEO_MPEG);
            put(ExtensionMimeConverter.FILEEXT_STR_M4A, ExtensionMimeConverter.MIME_STR_AUDIO_M4A);
            put(ExtensionMimeConverter.FILEEXT_STR_3GP, ExtensionMimeConverter.MIME_STR_AUDIO_M4A);
            put(ExtensionMimeConverter.FILEEXT_STR_MNV, ExtensionMimeConverter.MIME_STR_VIDEO_MNV);
            put(ExtensionMimeConverter.FILEEXT_STR_WMV, ExtensionMimeConverter.MIME_STR_VIDEO_WMV);
            put(ExtensionMimeConverter.FILEEXT_STR_WMA, ExtensionMimeConverter.MIME_STR_AUDIO_WMA);
            put(ExtensionMimeConverter.FILEEXT_STR_AAC, ExtensionMimeConverter.MIME_STR_AUDIO_AAC);
            put( ExtensionMimeConverter.FILEEXT_STR_M2TS,
                 ExtensionMimeConverter.MIME_STR_VIDEO_M2TS);
            put(ExtensionMimeConverter.FILEEXT_STR_AVI, ExtensionMimeConverter.MIME_STR_VIDEO_AVI);
            put(ExtensionMimeConverter.FILEEXT_STR_MGV, ExtensionMimeConverter.MIME_STR_VIDEO_MPEG);
            put( ExtensionMimeConverter.FILEEXT_STR_ODF,
                 ExtensionMimeConverter.MIME_STR_APPLICATION_ODEKAKE);
            put( ExtensionMimeConverter.FILEEXT_STR_O4A,
                 ExtensionMimeConverter.MIME_STR_APPLICATION_ODEKAKE);
            put( ExtensionMimeConverter.FILEEXT_STR_O4V,
                 ExtensionMimeConverter.MIME_STR_APPLICATION_ODEKAKE);
            put(ExtensionMimeConverter.FILEEXT_STR_MPG,
                ExtensionMimeConverter.MIME_STR_APPLICATION_UNKNOWN);
        }
    };

    /**
     * Constructor
     */
    private ExtensionMimeConverter() {
    }

    /**
     * A null input yields null without any parsing.
     */
    static String getMimeType(String uriStr) {
        String result = null;
        if (uriStr != null) {
            int queryDivisionIndex = uriStr.indexOf(QUERY_DIVISION_CHAR);
            if (queryDivisionIndex > 0) {
                uriStr = uriStr.substring(0, queryDivisionIndex);
            }
            int slashPos = uriStr.lastIndexOf("/");
            // With no slash at all, e.g. a bare "song.mp3", the result is null rather than a type.
            if (slashPos == -1) {
                result = null;
            } else if ((slashPos + 1) == uriStr.length()) {
                result = ExtensionMimeConverter.MIME_STR_APPLICATION_UNKNOWN;
            } else {
                String fileName = uriStr.substring(slashPos);
                int extensionPos = fileName.lastIndexOf(".");
                if (extensionPos == -1) {
                    result = ExtensionMimeConverter.MIME_STR_APPLICATION_UNKNOWN;
                } else {
                    String fileExt = fileName.substring(extensionPos + 1, fileName.length());
                    // Locale.ROOT makes the lowering independent of the device locale, so "MP3"
                    // finds audio/mpeg; an unlisted extension such as "flac", or the empty one
                    // left by a name ending in a dot, gets null from the map.
                    result = mimeMap.get(fileExt.toLowerCase(Locale.ROOT));
                }
            }
        }

        return result;
    }
}
