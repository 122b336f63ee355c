/*
 * Turns content-provider style requests under this plugin's authority into HTTP calls to a remote
 * host and turns the replies back into cursors, item URIs or change counts. The annotated fields
 * are filled from JSON by Gson. `init` must then run after `mAuthority` has a value, because it
 * registers every URI pattern against that authority and supplies the host path and the
 * `RemotePluginCommunication` used for transport. Each of `query`, `insert`, `update` and `delete`
 * matches the incoming URI, and the chosen helper builds a request URI as host path + authority +
 * remote path. The helper sends the request, checks it with `handleError`, and converts the JSON
 * reply. Matched codes that have no action, and unmatched URIs, yield null or 0.
 */
package com.sonyericsson.socialengine.plugins;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.repackaged.annotations.SerializedName;
import com.sonyericsson.socialengine.api.Capabilities;
import com.sonyericsson.socialengine.api.NewCapabilities;
import com.sonyericsson.socialengine.api.RemoteCapabilities;
import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemotePlugin implements Plugin {


    /**
     * Fields with `SerializedName` take their values from the JSON keys of the same name when Gson
     * builds the object; `init` later overwrites `mApiVersion`.
     */
    @SerializedName("enabled")
    private boolean mEnabled;

    @SerializedName("apiVersion")
    private int mApiVersion;

    @SerializedName("type")
    private String mType;

    @SerializedName("name")
    private String mName;

    @SerializedName("authority")
    private String mAuthority;

    /**
     * Starts non-null so that `getSupportedPathsAndApis` can call `convert` even when the JSON has
     * no capabilities key.
     */
    @SerializedName("capabilities")
    private RemoteCapabilities mCapabilities = new RemoteCapabilities();

    private Context mContext;
    private RemotePluginCommunication mCommunication;
    /**
     * Marked transient, so Gson skips it. It is empty until `init` adds the patterns, so any URI
     * matched before then gets `NO_MATCH`, which hits no case.
     */
    private final transient UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Base of every request URI; it stays empty until `init` supplies it.
     */
    private String mHostPath = "";
    // Maps local column names to the field names used by the remote server
    private static final Map<String, String> sApiFormatToRemote = new HashMap<String, String>();

    /**
     * Match codes returned by `MATCHER`, one per registered pattern. `MUSIC_PLAYLISTS_SINGLE` is
     * acted on only by `delete`.
     */
    private static final int META_DATA = 1;
    private static final int MUSIC_LISTENS_ME = 2;
    private static final int MUSIC_LISTENS_FRIENDS = 3;
    private static final int MUSIC_LISTENS_ME_SINGLE = 4;
    private static final int LIKE = 5;
    private static final int POST_MESSAGE = 6;
    private static final int POST_MESSAGE_SINGLE = 7;
    private static final int MUSIC_PLAYLISTS_ME = 8;
    private static final int MUSIC_PLAYLISTS_SINGLE = 9;
    /**
     * `init` assigns this to `mApiVersion`, replacing any value read from JSON.
     */
    private static final int API_VERSION = 3;


    static {
        // Keys are the column names callers put in a projection, and values are the field names
        // read from each JSON item. Most names are identical, but the three owner columns read
        // user fields; for example, `owner_thumb` is filled from `user_image`.
        sApiFormatToRemote.put("_id", "id");
        sApiFormatToRemote.put("song_url", "song_url");
        sApiFormatToRemote.put("song_artist", "song_artist");
        sApiFormatToRemote.put("song_title", "song_title");
        sApiFormatToRemote.put("cover_art_url", "cover_art_url");
        sApiFormatToRemote.put("share_service", "share_service");
        sApiFormatToRemote.put("publish_time", "publish_time");
        sApiFormatToRemote.put("like_count", "like_count");
        sApiFormatToRemote.put("comment_count", "comment_count");
        sApiFormatToRemote.put("owner_name", "user_name");
        sApiFormatToRemote.put("owner_id", "user_id");
        sApiFormatToRemote.put("owner_thumb", "user_image");
        sApiFormatToRemote.put("created_time", "created_time");
        sApiFormatToRemote.put("playlist_id", "playlist_id");
        sApiFormatToRemote.put("playlist_title", "playlist_title");
        sApiFormatToRemote.put("playlist_url", "playlist_url");
    }


    public void init(Context c, String path, RemotePluginCommunication communication) {
        mContext = c;
        mHostPath = path;
        mApiVersion = API_VERSION;
        mCommunication = communication;

        MATCHER.addURI(mAuthority, "meta_data", META_DATA);
        MATCHER.addURI(mAuthority, "music_share/my_music_listens", MUSIC_LISTENS_ME);
        MATCHER.addURI(mAuthority, "music_share/music_listens", MUSIC_LISTENS_FRIENDS);
        MATCHER.addURI(mAuthority, "music_share/my_music_listens/*", MUSIC_LISTENS_ME_SINGLE);
        MATCHER.addURI(mAuthority, "music_share/like_url", LIKE);
        MATCHER.addURI(mAuthority, "music_share/post_message", POST_MESSAGE);
        MATCHER.addURI(mAuthority, "music_share/post_message/*", POST_MESSAGE_SINGLE);
        MATCHER.addURI(mAuthority, "music_share/my_music_playlists", MUSIC_PLAYLISTS_ME);
        MATCHER.addURI(mAuthority, "music_share/my_music_playlists/*", MUSIC_PLAYLISTS_SINGLE);
    }

    /**
     * Returns null when the converted capabilities throw `ParseError`; the failure is only logged,
     * so callers must handle a null result.
     */
    public Capabilities.PathsAndApis getSupportedPathsAndApis(List<MetadataReader.PathEntry> supportedRootPaths) {
        NewCapabilities.ParseResult parsed = mCapabilities.convert();
        Capabilities.PathsAndApis retval = null;
        try {
            retval = NewCapabilities.getSupportedPathsAndApis(parsed, supportedRootPaths);
        } catch (Capabilities.ParseError e) {
            Logging.logE("failed to parse capabilities");

        }
        return retval;
    }

    /**
     * Only `MUSIC_LISTENS_ME`, `MUSIC_LISTENS_FRIENDS` and `MUSIC_PLAYLISTS_ME` produce a cursor.
     * A null URI, an unmatched URI, the other codes or a failed server call all return null.
     */
    public Cursor query(Uri uri, String[] projection) {
        Cursor returnValue = null;
        if (uri != null) {
            int match = MATCHER.match(uri);
            switch (match) {
                case META_DATA:
                    break;
                case MUSIC_LISTENS_ME:
                    returnValue = getMusicListens(uri, projection, "me");
                    break;
                case MUSIC_LISTENS_FRIENDS:
                    returnValue = getMusicListens(uri, projection, "friends");
                    break;
                case MUSIC_LISTENS_ME_SINGLE:
                    break;
                case MUSIC_PLAYLISTS_ME:
                    returnValue = getPlaylists(uri, projection);
                    break;
                case LIKE:
                    break;
                case POST_MESSAGE:
                    break;
                case POST_MESSAGE_SINGLE:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Returns the local URI of the created item, with the server-assigned id appended. It returns
     * null for a null URI, unhandled codes, a failed call or a reply without an id.
     */
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnValue = null;
        if (uri != null) {
            int match = MATCHER.match(uri);
            switch (match) {
                case META_DATA:
                    break;
                case MUSIC_LISTENS_ME:
                    returnValue = insertMusicListens(uri, values);
                    break;
                case MUSIC_LISTENS_FRIENDS:
                    break;
                case MUSIC_LISTENS_ME_SINGLE:
                    break;
                case MUSIC_PLAYLISTS_ME:
                    returnValue = insertPlaylist(uri, values);
                    break;
                case LIKE:
                    break;
                case POST_MESSAGE:
                    returnValue = insertMessage(uri, values);
                    break;
                case POST_MESSAGE_SINGLE:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Returns 1 when the server call succeeds and 0 otherwise. The playlist codes have no case
     * here, so they fall through to 0.
     */
    public int update(Uri uri, ContentValues values) {
        int returnValue = 0;
        if (uri != null) {
            int match = MATCHER.match(uri);
            switch (match) {
                case META_DATA:
                    break;
                case MUSIC_LISTENS_ME:
                    break;
                case MUSIC_LISTENS_FRIENDS:
                    break;
                case MUSIC_LISTENS_ME_SINGLE:
                    returnValue = updateMusicListens(uri, values);
                    break;
                case LIKE:
                    returnValue = updateLike(uri, values);
                    break;
                case POST_MESSAGE:
                    break;
                case POST_MESSAGE_SINGLE:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Returns 1 or 0 in the same way as `update`. Only the three single-item patterns lead to a
     * server call.
     */
    public int delete(Uri uri, ContentValues values) {
        int returnValue = 0;
        if (uri != null) {
            int match = MATCHER.match(uri);
            switch (match) {
                case META_DATA:
                    break;
                case MUSIC_LISTENS_ME:
                    break;
                case MUSIC_LISTENS_FRIENDS:
                    break;
                case MUSIC_LISTENS_ME_SINGLE:
                    returnValue = deleteMusicListens(uri, values);
                    break;
                case LIKE:
                    break;
                case POST_MESSAGE:
                    break;
                case POST_MESSAGE_SINGLE:
                    returnValue = deleteMessage(uri, values);
                    break;
                case MUSIC_PLAYLISTS_SINGLE:
                    returnValue = deletePlaylist(uri, values);
                    break;
            }
        }
        return returnValue;
    }

    /**
     * The `user` segment selects "me" or "friends", and the local encoded query is forwarded
     * unchanged. For example, host path `<host>`, authority `a`, user "friends" and query
     * `limit=10` give `<host>/a/music/listens/friends?limit=10`.
     */
    private Cursor getMusicListens(Uri localUri, String[] projection, String user) {
        String authority = localUri.getAuthority();
        String encodedQuery = localUri.getEncodedQuery();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/listens")
                .appendPath(user).encodedQuery(encodedQuery).build();
        RemotePluginCommunication.ServerResponse response = mCommunication.get(requestUri);
        Cursor retval = null;
        // `handleError` returns false only for a non-null successful response, so the
        // short-circuit guarantees `response` is non-null before `content` is read.
        if (!handleError(response) && response.content != null) {
            retval = createCursorFromJSON(response.content, projection);
        }
        return retval;
    }

    /**
     * Same flow as `getMusicListens`, but with the fixed remote path `music/playlists/me`.
     */
    private Cursor getPlaylists(Uri localUri, String[] projection) {
        String authority = localUri.getAuthority();
        String encodedQuery = localUri.getEncodedQuery();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/playlists/me")
                .encodedQuery(encodedQuery).build();
        RemotePluginCommunication.ServerResponse response = mCommunication.get(requestUri);
        Cursor retval = null;
        if (!handleError(response) && response.content != null) {
            retval = createCursorFromJSON(response.content, projection);
        }
        return retval;
    }

    private Uri insertMusicListens(Uri localUri, ContentValues values) {
        Uri returnValue = null;
        String authority = localUri.getAuthority();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/listens/me").build();
        RemotePluginCommunication.ServerResponse response = mCommunication.post(requestUri, values);
        if (!handleError(response) && response.content != null) {
            // `optString` with a null fallback yields null when the reply has no "id", and then no
            // URI is returned.
            String id = response.content.optString("id", null);
            if (id != null) {
                // The new URI keeps the local path, adds the id and replaces the query with an
                // empty one. For example, `.../my_music_listens?x=1` with id 42 becomes
                // `.../my_music_listens/42`.
                returnValue = localUri.buildUpon().appendPath(id).query("").build();
            }
        }
        return returnValue;
    }

    /**
     * Posts to `<host>/<authority>/message` and builds the result URI the same way as
     * `insertMusicListens`.
     */
    private Uri insertMessage(Uri localUri, ContentValues values) {
        Uri returnValue = null;
        String authority = localUri.getAuthority();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("message").build();
        RemotePluginCommunication.ServerResponse response = mCommunication.post(requestUri, values);
        if (!handleError(response) && response.content != null) {
            String id = response.content.optString("id", null);
            if (id != null) {
                returnValue = localUri.buildUpon().appendPath(id).query("").build();
            }
        }
        return returnValue;
    }

    private Uri insertPlaylist(Uri localUri, ContentValues values) {
        Uri returnValue = null;
        String authority = localUri.getAuthority();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/playlists/me").build();
        // Without a `playlist_url` value, no request is sent and null is returned.
        if (values.containsKey("playlist_url")) {
            RemotePluginCommunication.ServerResponse response = mCommunication.post(requestUri, values);
            if (!handleError(response) && response.content != null) {
                String id = response.content.optString("id", null);
                if (id != null) {
                    returnValue = localUri.buildUpon().appendPath(id).query("").build();
                }
            }
        }
        return returnValue;
    }

    private int updateMusicListens(Uri localUri, ContentValues values) {
        String authority = localUri.getAuthority();
        // The last local path segment is the item id; for example, `.../my_music_listens/42`
        // updates `<host>/<authority>/music/listens/me/42`.
        String singleId = localUri.getLastPathSegment();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/listens/me").appendPath(singleId).build();
        // When the caller gives no `end_time`, the current time in milliseconds is used. This
        // writes into the caller's `ContentValues` object.
        if (!values.containsKey("end_time")) {
            values.put("end_time", System.currentTimeMillis());
        }
        RemotePluginCommunication.ServerResponse response = mCommunication.put(requestUri, values);
        return handleError(response) ? 0 : 1;
    }

    /**
     * The remote path here is `like_url` directly under the authority, without the `music_share`
     * prefix of the local URI.
     */
    private int updateLike(Uri localUri, ContentValues values) {
        boolean like = true;
        String authority = localUri.getAuthority();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendPath("like_url").build();
        // The flag defaults to liking. It is removed from `values`, so it is not sent with the
        // request: true leads to a POST and false to a DELETE on the same URI.
        if (values.containsKey("is_liked")) {
            like = values.getAsBoolean("is_liked");
            values.remove("is_liked");
        }
        RemotePluginCommunication.ServerResponse response;
        if (like) {
            response = mCommunication.post(requestUri, values);
        } else {
            response = mCommunication.delete(requestUri, values);
        }
        return handleError(response) ? 0 : 1;
    }

    /**
     * Each delete helper takes the id from the last local path segment, appends it to its remote
     * collection path and passes `values` along with the DELETE.
     */
    private int deleteMusicListens(Uri localUri, ContentValues values) {
        String authority = localUri.getAuthority();
        String singleId = localUri.getLastPathSegment();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/listens/me").appendPath(singleId).build();
        RemotePluginCommunication.ServerResponse response = mCommunication.delete(requestUri, values);
        return handleError(response) ? 0 : 1;
    }

    private int deleteMessage(Uri localUri, ContentValues values) {
        String authority = localUri.getAuthority();
        String singleId = localUri.getLastPathSegment();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("message").appendPath(singleId).build();
        RemotePluginCommunication.ServerResponse response = mCommunication.delete(requestUri, values);
        return handleError(response) ? 0 : 1;
    }

    private int deletePlaylist(Uri localUri, ContentValues values) {
        String authority = localUri.getAuthority();
        String singleId = localUri.getLastPathSegment();
        Uri requestUri = Uri.parse(mHostPath).buildUpon().appendPath(authority)
                .appendEncodedPath("music/playlists/me").appendPath(singleId).build();
        RemotePluginCommunication.ServerResponse response = mCommunication.delete(requestUri, values);
        return handleError(response) ? 0 : 1;
    }

    /**
     * Returns true for a null or unsuccessful response and false only on success. On failure it
     * passes the server's error message and code to the overridable hook when an error object
     * exists; otherwise it passes a null message and the response code.
     */
    private boolean handleError(RemotePluginCommunication.ServerResponse response) {
        boolean error = true;
        if (response == null) {
            Logging.logE("Server response was null");
        } else {
            if (!response.success) {
                if (response.error != null) {
                    handleError(response.error.message, response.error.code);
                } else {
                    handleError(null, response.responseCode);
                }
            } else {
                error = false;
            }
        }
        return error;
    }

    /**
     * Expects an object whose "data" array holds one object per row. Cells follow projection order
     * as strings, and a field missing from the item becomes "". If "data" is absent, the cursor
     * has no rows.
     */
    private Cursor createCursorFromJSON(JSONObject content, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            JSONArray array = content.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    List<String> row = new ArrayList<String>(projection.length);
                    for (int j = 0; j < projection.length; j++) {
                        // Translates the requested column to its remote field. For example,
                        // projection {"_id", "owner_name"} and item {"id":7, "user_name":"x"} give
                        // the row ["7", "x"].
                        String remoteName = sApiFormatToRemote.get(projection[j]);
                        if (obj.has(remoteName))
                            row.add(obj.getString(remoteName));
                        else
                            row.add("");
                    }
                    cursor.addRow(row);
                }
            }
        } catch (JSONException e) {
            Logging.logE("Cursor could not be created: " + e.getMessage());
        }
        return cursor;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getApiVersion() {
        return mApiVersion;
    }

    @Override
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Does nothing here; it is called by `handleError(ServerResponse)` on each failed response, so
     * a subclass can override it to react to errors.
     */
    protected void handleError(String message, int code) {

    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Always reports the plugin as usable, whatever its enabled state.
     */
    public boolean isUseable() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public RemoteCapabilities getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(RemoteCapabilities capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * Always true, and `setShouldQuery` ignores its argument, so there is no pending query state.
     */
    @Override
    public boolean hasQueried() {
        return true;
    }

    @Override
    public boolean queryPluginEnabled(Context context, String authority) {
        return isEnabled();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns no provider component, and the icon getters return 0.
     */
    @Override
    public ComponentName getProvider() {
        return null;
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public int getIconMediumResId() {
        return 0;
    }

    @Override
    public int getIconLargeResId() {
        return 0;
    }


    /**
     * Returns -1 rather than a resource id; the capabilities are held in `mCapabilities`.
     */
    @Override
    public int getCapabilitiesResId() {
        return -1;
    }

    @Override
    public int getNewCapabilitiesResId() {
        return -1;
    }


    /**
     * Always true for this class.
     */
    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public void setShouldQuery(boolean shouldQuery) {
        //Intentionally empty
    }


}
