// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the names of the media route control categories, actions and extras.
package android.support.v7.media;

/**
 * Control categories, actions and extras of media route control requests.
 */
public final class MediaControlIntent {
    /** Routes that play audio live. */
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    /** Routes that show video live. */
    public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
    /** Routes that play media items remotely. */
    public static final String CATEGORY_REMOTE_PLAYBACK =
            "android.media.intent.category.REMOTE_PLAYBACK";
    /** Plays an item. */
    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    /** Queues an item. */
    public static final String ACTION_ENQUEUE = "android.media.intent.action.ENQUEUE";
    /** Seeks an item. */
    public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
    /** Asks for the status of an item. */
    public static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";
    /** Removes an item. */
    public static final String ACTION_REMOVE = "android.media.intent.action.REMOVE";
    /** Pauses the session. */
    public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
    /** Resumes the session. */
    public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
    /** Stops the session. */
    public static final String ACTION_STOP = "android.media.intent.action.STOP";
    /** Starts a session. */
    public static final String ACTION_START_SESSION = "android.media.intent.action.START_SESSION";
    /** Asks for the status of a session. */
    public static final String ACTION_GET_SESSION_STATUS =
            "android.media.intent.action.GET_SESSION_STATUS";
    /** Ends a session. */
    public static final String ACTION_END_SESSION = "android.media.intent.action.END_SESSION";
    /** The session id. */
    public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
    /** The session status bundle. */
    public static final String EXTRA_SESSION_STATUS = "android.media.intent.extra.SESSION_STATUS";
    /** Where session status updates are sent. */
    public static final String EXTRA_SESSION_STATUS_UPDATE_RECEIVER =
            "android.media.intent.extra.SESSION_STATUS_UPDATE_RECEIVER";
    /** The item id. */
    public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
    /** The item status bundle. */
    public static final String EXTRA_ITEM_STATUS = "android.media.intent.extra.ITEM_STATUS";
    /** The item position in milliseconds. */
    public static final String EXTRA_ITEM_CONTENT_POSITION =
            "android.media.intent.extra.ITEM_POSITION";
    /** The item metadata bundle. */
    public static final String EXTRA_ITEM_METADATA = "android.media.intent.extra.ITEM_METADATA";
    /** HTTP headers for fetching the item. */
    public static final String EXTRA_ITEM_HTTP_HEADERS =
            "android.media.intent.extra.HTTP_HEADERS";
    /** Where item status updates are sent. */
    public static final String EXTRA_ITEM_STATUS_UPDATE_RECEIVER =
            "android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER";
    /** Error code of a failed request. */
    public static final String EXTRA_ERROR_CODE = "android.media.intent.extra.ERROR_CODE";

    private MediaControlIntent() {
    }
}
