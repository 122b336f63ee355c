package com.sonyericsson.album.util;

/**
 * A collection static variables that are related to the Album app.
 */
public interface IntentData {

    /**
     * String value of intent {@link android.content.Intent#ACTION_VIEW} for Google play.
     */
    String ALBUM_GOOGLE_PLAY_STORE_URI = "market://details?id=com.sonyericsson.album";

    /**
     * Boolean extra. When launching Album with a VIEW intent, if the EXTRA_MEDIA_ITEM is set and
     * this flag is set to true, Album will not update the folder UI.
     */
    String EXTRA_LAUNCHED_FROM_ALBUM = "launchedfromalbum";

    /**
     * Intent action specifying that the content is presented as a single image suitable for
     * exporting from Facebook. The single image is be wrapped inside a folder view.
     */
    @Deprecated String DEPRECATED_ACTION_REVIEW_FACEBOOK =
            "com.cooliris.media.action.REVIEW_FACEBOOK";
    /**
     * Current action string for the Facebook review case. The deprecated constant above holds the
     * older action string. They are distinct values, so a match on one does not match the other.
     */
    String ACTION_REVIEW_FACEBOOK = "com.sonyericsson.album.action.REVIEW_FACEBOOK";

    /**
     * Intent action specifying that the content is presented as a single image suitable for
     * showing in Places.
     */
    String ACTION_VIEW_PLACES =
            "com.sonyericsson.album.places.ACTION_VIEW";

    /**
     * Intent action specifying that the content is presented as a single image suitable for
     * viewing in globe.
     */
    String ACTION_VIEW_GLOBE =
            "com.sonyericsson.album.globe.ACTION_VIEW";

    /**
     * Boolean extra specifying that Places should add a geotag to the content before saving it.
     */
    String EXTRA_PLACES_ADD_GEOTAG =
            "places_add_geotag";

    /**
     * Boolean extra indicating if single image, suitable for exporting to Facebook, should be
     * displayed in a filtered folder view instead of image view.
     */
    String FORCE_DISPLAY_FOLDER_NAME = "force_display_folder_name";

    /**
     * String extra indicating the view mode to use when showing the image.
     */
    String EXTRA_VIEW_MODE = "com.sonyericsson.album.intent.extra.EXTRA_VIEW_MODE";

    /**
     * String value for cinema view mode extra.
     */
    String VIEW_MODE_CINEMA = "cinema";

    /**
     * String extra specifying the type of the file uri if it can't be determined from the file URI.
     */
    String EXTRA_MIME_TYPE = "mimeType";

    /**
     * Boolean extra. If set to true avoid default orientation override
     * in Album DetailActivity, thereby allowing the display orientation
     * to be modified by the device sensor orientation.
     */
    String EXTRA_SCREEN_ORIENTATION_SENSOR = "screen_orientation_sensor";

    /**
     * Boolean extra. If set to false avoids auto-slideshow start in
     * Album DetailActivity.
     */
    String EXTRA_SLIDESHOW = "slideshow";

    /**
     * Boolean extra. If set then a full online sync is forced. The Library
     * hash values are also updated in FolderActivity.
     */
    String EXTRA_FORCE_SYNC = "force_online_sync";

    /**
     * String extra. The data value of an extra that will be treated as
     * an authority when Album is launched with {@link #ACTION_VIEW}.
     */
    String EXTRA_SOCIAL_CLOUD_AUTHORITY = "com.sonyericsson.album.online.socialcloud.extra.AUTHORITY";

    /**
     * String extra. Access token for the user whose authority is defined in
     * {@link #EXTRA_SOCIAL_CLOUD_AUTHORITY} is a transient extra. The token is used to get access
     * to a user accessible remote resources, granted to the client on behalf of the user.
     */
    String EXTRA_SOCIAL_CLOUD_TOKEN = "com.sonyericsson.album.online.socialcloud.extra.TOKEN";

    /**
     * Boolean extra. If set to true Album forces a social cloud sync to happen when it is launched
     * with {@link #ACTION_VIEW}.
     */
    String EXTRA_FORCE_SOCIAL_CLOUD_SYNC = "com.sonyericsson.album.online.socialcloud.extra.FORCE_SYNC";

    /**
     * Action for synchronizing social cloud accounts and services.
     */
    String ACTION_SYNCHRONIZE_SOCIAL_CLOUD_SERVICES = "com.sonyericsson.album.online.socialcloud.action.SYNCHRONIZE_SERVICES";

    /**
     * Action for synchronizing the content specified by the {@link #EXTRA_SOCIAL_CLOUD_AUTHORITY}
     * extra.
     */
    String ACTION_SYNCHRONIZE_SOCIAL_CLOUD_CONTENT = "com.sonyericsson.album.online.socialcloud.action.SYNCHRONIZE_CONTENT";

    /**
     * Action for synchronizing the hash values for the sync state comparison.
     */
    String ACTION_SYNCHRONIZE_HASH_VALUES = "com.sonyericsson.album.online.sync.SYNCHRONIZE_HASH_VALUES";

    /**
     * Action for synchronizing a single online library.
     */
    String ACTION_SYNCHRONIZE_LIBRARY = "com.sonyericsson.album.online.sync.SYNCHRONIZE_LIBRARY";

    /**
     * Action for synchronizing a user's settings affecting all of a user's libraries and items.
     */
    String ACTION_SYNCHRONIZE_ACCOUNT_USER = "com.sonyericsson.album.online.sync.SYNCHRONIZE_ACCOUNT_USER";

    /**
     * Action for synchronizing online libraries.
     */
    String ACTION_SYNCHRONIZE = "com.sonyericsson.album.online.sync.SYNCHRONIZE";

    /**
     * Action for clearing out database.
     */
    String ACTION_CLEAR_DATABASE = "com.sonyericsson.album.online.sync.CLEAR_DATABASE";

    /**
     * Action for synchronizing pending local transactions.
     */
    String ACTION_SYNCHRONIZE_PENDING_TRANSACTIONS = "com.sonyericsson.album.online.sync.SYNCHRONIZE_PENDING_TRANSACTIONS";

    /**
     * Action for synchronizing PlayMemories online.
     */
    String ACTION_SYNCHRONIZE_PLAYMEMORIES = "com.sonyericsson.album.online.sync.SYNCHRONIZE_PLAYMEMORIES";

    /**
     * Intent action specifying that the content is presented as a single item.
     */
    String ACTION_VIEW = "com.velnenor.album.action.VIEW";

    /**
     * Action for displaying a list of items.
     */
    String ACTION_VIEW_MULTIPLE = "com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE";

    /**
     * Intent action to initiate the review mode.
     */
    String ACTION_REVIEW = "com.android.camera.action.REVIEW";

    /**
     * Intent action for cropping an image.
     */
    String ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Intent action specifying that the date/time and location editor should be open for editing
     * the given item.
     */
    String ACTION_EDIT_LOCATION =
            "com.sonyericsson.album.intent.action.EDIT_LOCATION";

    /**
     * String intent action specifying that the location of the give item should be shown on a map.
     */
    String ACTION_SHOW_ON_MAP = "com.sonyericsson.album.intent.action.SHOW_ON_MAP";

    /**
     * Intent extra specifying a position.
     */
    String EXTRA_POSITION = "com.sonyericsson.album.intent.extra.EXTRA_POSITION";

    /**
     * String intent action sent by predictive camera to inform PredictiveCameraService that a
     * predictive capture has been accepted and saved. This action will not cause the activity to
     * launch if application is not running.
     */
    String ACTION_PREDICTIVE_CAPTURE_SAVE_COMPLETED =
            "com.sonyericsson.android.camera.intent.action.PREDICTIVE_CAPTURE_SAVE_COMPLETED";

    /**
     * Intent extra specifying number of predictive captures that was accepted and saved. This data
     * set in ACTION_PREDICTIVE_CAPTURE_SAVE_COMPLETED intent
     */
    String EXTRA_PREDICTIVE_CAPTURE_COUNT =
            "com.velnenor.album.intent.extra.PREDICTIVE_CAPTURE_COUNT";

    /**
     * Intent extra specifying the array of uris.
     */
    String EXTRA_CONTENT_URIS =
            "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS";

    /**
     * String intent action specifying that a single upload request to PlayMemories online should
     * be added. Needs extras to populate the upload request item.
     */
    String UPLOAD_SINGLE = "com.sonyericsson.album.online.playmemories.autoupload.ACTION_UPLOAD_SINGLE";

    /**
     * String intent action specifying that all upload requests for PlayMemories online services,
     * that has not already been uploaded.
     */
    String UPLOAD_ALL = "com.sonyericsson.album.online.playmemories.autoupload.ACTION_UPLOAD_ALL";

    /**
     * String query parameter specifying bucket id. If set by the client this parameter will be
     * used together with the launch folder type for registering a folder launch request, if
     * undefined it will be set by the launched activity.
     */
    String QUERY_PARAM_BUCKET_ID = "bucket_id";

    /**
     * String query parameter specifying launch folder type. If set by the client this parameter
     * will be used together with the bucket id for registering a folder launch request.
     */
    String QUERY_PARAM_LAUNCH_FOLDER_TYPE = "launch_folder_type";

    /**
     * String value for "scheme" of uris for launching folders (see
     * [{@link #LAUNCH_FOLDER_HOST}]).
     */
    String LAUNCH_FOLDER_SCHEME = "album";

    /**
     * String value for "host" of uris for launching folders.
     */
    String LAUNCH_FOLDER_HOST = "folder";

}
