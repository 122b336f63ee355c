/*
 * Gathers limits, sentinel IDs and cache directory paths shared by the face editor code that works
 * with the photo analyzer package's data.
 */
package com.sonyericsson.album.faceeditor.util;

import android.os.Environment;

/**
 * Holds constants for Face Provider(Photo Analyzer) related classes.
 */
public class FaceConstants {

    public static final int MAX_FACE_NUM = 20;

    public static final int MAX_WAITING_SIZE = 40;

    /** Symbol for newly added tag. */
    public static final int NEWLY_ADDED_TAG_FACE_ID = -1;

    public static final String PHOTO_ANALYZER_PACKAGE_NAME = "com.velnenor.photoanalyzer";

    public static final int COLUMN_NA = -1;

    public static final int INVALID_CLUSTER_ID = -1;

    public static final int INVALID_CONTACT_ID = -1;

    public static final int INVALID_FACE_ID = 0;

    /**
     * Evaluated once when the class loads, from the external storage root; the trailing slash lets
     * the subdirectory names below be appended directly.
     */
    private static final String PHOTO_ANALYZER_CACHE_DIR = Environment.getExternalStorageDirectory()
            + "/Android/data/"
            + PHOTO_ANALYZER_PACKAGE_NAME
            + "/cache/";

    public static final String FACE_THUMBNAILS_DIR = PHOTO_ANALYZER_CACHE_DIR + "face_data/";

    public static final String CLUSTERING_FACE_THUMBNAILS_DIR = PHOTO_ANALYZER_CACHE_DIR
            + "clustering_face_data/";

    /**
     * The private constructor keeps this holder of static constants from being instantiated.
     */
    private FaceConstants() {
    }
}
