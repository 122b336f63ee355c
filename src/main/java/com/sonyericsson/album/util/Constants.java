package com.sonyericsson.album.util;

/**
 * A set of useful constants.
 */
public interface Constants {

    /**
     * A value to indicate an UTF-8 string.
     */
    String UTF8 = "UTF-8";
    /**
     * A value to indicate an UTF-16 string.
     */
    String UTF16 = "UTF-16";
    /**
     * A value to indicate an initial state, typically for hash values.
     */
    int TRUE = 1;
    /**
     * Multiplier that is common used in hash calculation.
     */
    long IDENTITY_MULTIPLIER = 31L;
    /**
     * Number of bytes in a kilobyte.
     */
    int KILOBYTE = 1024;
    /**
     * Number of bytes in a megabyte.
     */
    int MEGABYTE = KILOBYTE * KILOBYTE;
    /**
     * The epoch time.
     */
    long EPOCH = 0L;

    /**
     * The absolute path to the root media database.
     */
    String AUTHORITY_URI = "content://media/";

    /**
     * The invalid value for latitude/longitude.
     */
    double INVALID_LATLNG = 0d;

    /**
     * The max of longitude value.
     */
    double MAX_LONGITUDE = 180;

    /**
     * The min of longitude value.
     */
    double MIN_LONGITUDE = -180;

    /**
     * The max of latitude value.
     */
    double MAX_LATITUDE = 90;

    /**
     * The min of latitude value.
     */
    double MIN_LATITUDE = -90;

    /**
     * A value that is not a valid database id.
     */
    int NOT_A_DATABASE_ID = 0;

    /**
     * Package name for the Album application.
     */
    String ALBUM_PKG_NAME = "com.sonyericsson.album";

    /**
     * Class name for the Main Album activity.
     */
    String ALBUM_CLS_NAME = "com.sonyericsson.album.MainActivity";

    /**
     * Class name for the Picker Album activity
     */
    String PICKER_CLS_NAME = "com.sonyericsson.album.picker.PickerActivity";

    /**
     * Original package name for the Album application.
     */
    String ALBUM_OFFICIAL_PKG_NAME = "com.sonyericsson.album";

    /**
     * Class name for the Globe in Album activity.
     */
    String GLOBE_CLS_NAME = "com.sonyericsson.album.places.globe.GlobeActivity";


    /**
     * Class name for the Fullscreen Album activity.
     */
    String FULLSCREEN_CLS_NAME = "com.sonyericsson.album.viewer.FullscreenActivity";

    /**
     * Request code for starting Globe activity
     */
    int REQUEST_CODE_ADD_GEOTAG = 666;

    /**
     * Intent uri size limit.
     */
    int MAX_INTENT_URIS_SIZE = 500;

    /**
     * A duration of one hour in milliseconds.
     */
    long ONE_HOUR_MS = 60 * 60 * 1000;

    /** Fragment argument {@link String} used for proper ViewMode (album/place).
     */
    String FRAGMENT_ARGUMENT_SHOW_FOLDER = "show_folder";

    /**
     * Fragment argument used for proper view mode.
     */
    String FRAGMENT_ARGUMENT_BUCKET_ID = "bucket_id";

    /**
     * Fragment argument used for proper view mode.
     */
    String FRAGMENT_ARGUMENT_BURST = "fragment_burst";

    /**
     * Screen width for HD-displays
     */
    int SCREEN_WIDTH_HD = 720;

    /**
     * Screen width for 4K displays
     */
    int SCREEN_WIDTH_4K = 2000;

    /** System UI package name */
    String AMBIENT_RECALL_MEMORY = "com.android.systemui";

    /**
     * The value of cinema activity's full name
     */
    String CINEMA_CLS_NAME = "com.velnenor.album.cinema.ui.TopActivity";

    /**
     * Name of Play Memories plugin
     */
    String PLAY_MEMORIES_PLUGIN = "com.velnenor.socialengine.plugins.playmemories";

    /**
     * Name of Camera auto upload plugin
     */
    String CAMERA_AUTO_UPLOAD = "com.velnenor.cameraautoupload";

    /**
     * Camera package name
     */
    String CAMERA_PKG_NAME = "com.sonyericsson.android.camera";

    /**
     * Mediatek camera package name
     */
    String MEDIATEK_CAMERA_PKG_NAME = "com.mediatek.camera";

    /**
     * Dual camera effect app package name
     */
    String DUAL_CAMERA_EFFECT_PKG_NAME = "com.velnenor.addoncamera.dualcameraeffect";

    /**
     * ODM dual camera effect app package name
     */
    String ODM_DUAL_CAMERA_EFFECT_PKG_NAME = "com.velnenor.addoncamera.odmdualcameraeffect";

    /**
     * Portrait selfie app package name
     */
    String PORTRAIT_SELFIE_PKG_NAME = "com.velnenor.addoncamera.portraitselfie";

    /**
     * Album photo editor app package name
     */
    String PHOTO_EDITOR = "com.sonyericsson.photoeditor";
}
