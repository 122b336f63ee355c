package com.sonyericsson.album.util;

/**
 * Album internal intent constants.
 */
public interface InternalIntent {

    /**
     * An extra URI list used with the {@link #ACTION_VIEW_MULTIPLE} type of intent.
     */
    String EXTRA_CONTENT_IDS = "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS";

    /**
     * An extra View id used with the {@link #ACTION_VIEW_MULTIPLE} type of intent.
     */
    String EXTRA_VIEW_ID = "com.sonyericsson.album.intent.extra.EXTRA_VIEW_ID";

    /**
     * View action.
     */
    String ACTION_VIEW_MULTIPLE = "com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE";

    /**
     * Package name of the Album app.
     */
    String ALBUM_PKG_NAME = "com.sonyericsson.album";

    /**
     * Class name of the picker activity.
     */
    String PICKER_CLS_NAME = ALBUM_PKG_NAME + ".picker.PickerActivity";

    /**
     * Class name of the main activity.
     */
    String ALBUM_CLS_NAME = ALBUM_PKG_NAME + ".MainActivity";

    /**
     * Class name of the fullscreen viewer activity.
     */
    String FULLSCREEN_CLS_NAME = ALBUM_PKG_NAME + ".viewer.FullscreenActivity";

    /**
     * Class name of the online services activity.
     */
    String ONLINE_SERVICES_CLS_NAME = ALBUM_PKG_NAME + ".OnlineServicesActivity";

    /**
     * View action for places.
     */
    String ACTION_VIEW_PLACES = ALBUM_PKG_NAME + ".places.ACTION_VIEW";

    /**
     * View action for globe.
     */
    String ACTION_VIEW_GLOBE = ALBUM_PKG_NAME + ".globe.ACTION_VIEW";

    /**
     * Action for editing location.
     */
    String ACTION_EDIT_LOCATION = ALBUM_PKG_NAME + ".intent.action.EDIT_LOCATION";

    /**
     * Action for showing supported online services.
     * <ul>
     * <li><b>setData</b> The URI to a specific image. Mime type should be image. If it is not set,
     * all images will be viewed.
     * </ul>
     */
    String ACTION_SHOW_ONLINE_SERVICES = ALBUM_PKG_NAME + ".intent.action.ONLINE_SERVICES";

    /**
     * Request code for requesting user to choose a point for geotagging media.
     */
    int ADD_GEOTAG_REQUEST_CODE = 666;

    /**
     * Broadcast action to send when a plugin package is enabled.
     */
    String PLUGIN_ENABLED = ALBUM_PKG_NAME + ".PLUGIN_ENABLED";

    /**
     * Broadcast action to send when a plugin package is changed.
     */
    String PLUGIN_CHANGED = ALBUM_PKG_NAME + ".PLUGIN_CHANGED";

    /**
     * Intent action to show a Uri on a map.
     */
    String ACTION_SHOW_ON_MAP = "com.sonyericsson.album.intent.action.SHOW_ON_MAP";

    /**
     * Synchronize action for triggering synchronization. If the {@link #EXTRA_USER_INITIATED_SYNCHRONIZE}
     * extra is set, the synchronization is initiated from the user, e.g. by pressing refresh in the UI.
     */
    String ACTION_SYNCHRONIZE = ALBUM_PKG_NAME + ".data.online.SYNCHRONIZE";

    /**
     * Boolean extra argument for synchronize action indicating that it is initiated by the user,
     * e.g. by pressing refresh in the UI. Only inspected if the intent action is {@link #ACTION_SYNCHRONIZE}.
     */
    String EXTRA_USER_INITIATED_SYNCHRONIZE = "user_initiated_synchronize";

    /**
     * Intent action for Burst function.<br>
     * If an intent is called with this action the BurstBucket (represented by the data field in
     * the intent) should be opened.
     */
    String ACTION_REVIEW_BURST = ALBUM_PKG_NAME + ".ACTION_REVIEW_BURST";

    /**
     * Fragment argument used to store the bucketId of the burst that should be shown
     * <table>
     * <tr><th>Intent field</th><th>value</th></tr>
     * <tr><td>setData()</td><td>URI to a collection with media in the bucket (image or video
     * depending on what kind of burst it is)</td></tr>
     * <tr><td>extra #EXTRA_BURST_BUCKET_ID</td><td>The bucket id of the bucket that should be
     * shown</td></tr>
     * <tr><td>extra #EXTRA_MIME_TYPE</td><td>The mime type of the content that is burst</td></tr>
     * </table>
     */
    String FRAGMENT_ARGUMENT_BURST = "fragment_burst";

    /**
     * Extra string value that should be sent along with ACTION_REVIEW_BURST to tell Album what
     * bucket to show
     */
    String EXTRA_BURST_BUCKET_ID = "burst_bucketId";

    /**
     * The application intent extra MIME type that should be used to determine the view type.
     * This is to filter out/hide all content that does not match the requested MIME type.
     * <table>
     * <tr><th>Intent field</th><th>value</th></tr>
     * <tr><td>extra #EXTRA_MIME_TYPE</td><td>The MIME type to show</td></tr>
     * </table>
     */
    String EXTRA_MIME_TYPE = "mimeType";

    /**
     * Crop action which will be supported to share cropped image with Album.
     */
    String ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Max number of URIs in an intent.
     */
    int MAX_INTENT_URIS_SIZE = 1000;

    /**
     * Check if launched from album application.
     */
    String LAUNCHED_FROM_ALBUM_ACTIVITY = "launchedfromalbum";
}
