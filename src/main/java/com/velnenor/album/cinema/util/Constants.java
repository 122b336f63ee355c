/*
 * Shared constants: the package name and signature fingerprints checked before launching other
 * apps, intent action and extra prefixes, storage paths under the public DCIM directory, clip file
 * naming values, MIME types and PendingIntent request codes.
 */
package com.velnenor.album.cinema.util;

import android.os.Environment;

import java.util.HashSet;
import java.util.Set;

public class Constants {

    public static final String CINEMA_PACKAGE_NAME = "com.velnenor.cinemapro";

    /**
     * The set that AlbumIntents and CinemaIntents pass to PackageUtils.validateSignatures before a
     * launch. Double-brace initialisation makes it an anonymous HashSet subclass, which stays
     * mutable.
     */
    public static final Set<String> SOMC_CERT_FINGERPRINTS = new HashSet<String>() {{
        add("ba96bd54b5e71823644c826309ab4b2aaf2543021779e40d46f5a151bdce4f62");
        add("ff61eda8f583df412c5dff08d5575a9976f25ce63b9e06ce2bc48fc44968fbcf");
        add("bc01a8cd9e5d87854f6dc4c84aed49edc34ac196c00b89623cea6ccbbdea627b");
        add("6339375ac295cb0cd22811b97accd40104bd4a0185d4dd2289b81860c15d623c");
    }};

    /**
     * AndroidIntents appends suffixes to these prefixes. For example, INTENT_ACTION_PREFIX plus
     * SEND_COMPONENT_CHOSE gives com.velnenor.album.cinema.intent.action.SEND_COMPONENT_CHOSE.
     */
    public static final String INTENT_PREFIX = "com.velnenor.album.cinema.intent.";
    public static final String INTENT_ACTION_PREFIX = INTENT_PREFIX + "action.";
    public static final String INTENT_EXTRA_PREFIX = INTENT_PREFIX + "extra.";

    /**
     * Resolved once when the class loads. CinemaContentFileHelper compares absolute paths against
     * this exact string and against CINEMA_PROJECT_DIR.
     */
    public static final String CINEMA_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath() + "/XPERIA/CINEMA_PRO";

    public static final String CINEMA_PROJECT_DIR = CINEMA_DIR + "/PROJECTS";
    public static final String DIR_NAME_SCREEN_GRAB = "SCREEN_GRABS";

    public static final String FILE_PROJECT_INFO = ".project_info";

    public static final String EXTENSION_MP4 = ".mp4";

    public static final String CINEMA_FILENAME_SEPARATOR = "_";
    public static final String CLIP_FILE_PREFIX = "MOV_CINEMA_CLIP_";
    /**
     * MOV_CINEMA_CLIP_ is 16 characters long, so index 16 is the first character after the prefix.
     * Splitting such a name on the separator gives MOV, CINEMA and CLIP, then the token at index
     * 3.
     */
    public static final int CLIP_FILE_NUMBER_START_POSITION = 16;
    public static final int CLIP_FILE_NUMBER_END_POSITION = 19;
    public static final int CLIP_NUMBER_INDEX = 3;

    public static final String CREATION_FILE_NAME_PREFIX = "MOV_CINEMA_FINAL_FILMS_";
    public static final String CREATION_FILE_TIME_STAMP_FORMAT = "yyyyMMddHHmmss";

    public static final int MAX_INTENT_URIS_SIZE = 500;

    public static final String MIME_TYPE_VIDEOS = "video/*";
    public static final String MIME_TYPE_MP4 = "video/mp4";
    public static final String MIME_TYPE_IMAGES = "image/*";

    public static final String URI_SOMC_MEDIA = "content://somcmedia/external/extended_file";

    public static final String COLUMN_NAME_RATING = "userrating";
    public static final int RATING_UNSET = 0;

    /**
     * This is the first version that CINEMA PRO is able to use 192Khz as sampling rate.
     */
    public static final int CINEMAPRO_192H_FIRST_VERSION_CODE = (34 << 16) + 1;

    public static final long MIN_REQUIRED_PROCESSING_TIME_MILLIS = 1_000L;

    public static final int PROGRESS_CHECK_NUMBER = 100;

    public static final int PENDING_REQUEST_VIEW_PROJECT = 651;
    /**
     * AndroidIntents uses this request code with FLAG_UPDATE_CURRENT, so each share replaces the
     * previous callback's extras.
     */
    public static final int PENDING_REQUEST_SEND_COMPONENT_CHOSE = 652;
}
