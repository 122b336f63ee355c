/*
 * Exposes a SQLite cache of plugins, albums, media and subscribers through content URIs, plus an
 * in-memory "synching" flag and a static helper that builds social engine URIs for likes and
 * comments. query, insert, delete and update each map the URI through one shared UriMatcher to a
 * table; for the single-row forms the trailing number becomes an "_id = n" clause with any caller
 * selection ANDed after it. Successful writes notify observers of the request URI unless it
 * carries suppress_notify=true. The synching flag is read by querying, and set by updating, the
 * synching URI.
 */
package com.sonyericsson.album.online.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.util.MediaType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content provider for the Online Albums
 */
public final class AlbumsProvider extends ContentProvider {

    /**
     * Not supported.
     */
    public static final int NOT_SUPPORTED = 0;
    /**
     * Supported.
     */
    public static final int SUPPORTED = 1;

    /**
     * Shared by your friends.
     */
    public static final int ALBUM_TYPE_SHARED_BY_FRIENDS = 0;

    /**
     * Standard.
     */
    public static final int ALBUM_TYPE_STANDARD = 1;

    /**
     * My tags.
     */
    public static final int ALBUM_TYPE_MY_TAGS = 2;

    /**
     * New from your friends.
     */
    public static final int ALBUM_TYPE_NEW_FROM_FRIENDS = 3;

    /**
     * The local library.
     */
    public static final int ALBUM_TYPE_LIBRARY = 4;

    /**
     * Suppress notify.
     */
    public static final String SUPPRESS_NOTIFY = "suppress_notify";

    /**
     * Boolean true as a string.
     */
    public static final String TRUE = "true";

    /**
     * Every MATCHER pattern and BASE_URI use this authority; a URI with any other authority gets
     * NO_MATCH and so an IllegalStateException.
     */
    public static final String AUTHORITY = "com.sonyericsson.album.data.online.albums";

    /**
     * Match codes from MATCHER: each table has an all-rows code and a single-row-by-id code, while
     * SYNCHING has no table behind it.
     */
    private static final int PLUGIN_ALL = 1;
    private static final int PLUGIN_SINGLE = 2;
    private static final int ALBUM_ALL = 3;
    private static final int ALBUM_SINGLE = 4;
    private static final int SUBSCRIBER_ALL = 5;
    private static final int SUBSCRIBER_SINGLE = 6;
    private static final int MEDIA_ALL = 7;
    private static final int MEDIA_SINGLE = 8;
    private static final int SYNCHING = 9;

    static final Uri BASE_URI = new Uri.Builder().scheme(
            ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).build();

    /**
     * Columns that query returns from plugins when the caller passes a null projection; the other
     * DEFAULT_PROJECTION arrays do the same for their tables.
     */
    static final String[] DEFAULT_PROJECTION_PLUGINS = new String[] { "_id",
            "online_id", "name",
            "supports_comments", "supports_likes",
            "supports_delete", "supports_add_to_album",
            "sync_time", "albums_etag",
            "contacts_shared_albums_etag", "me_photos_etag",
            "contacts_recent_photos_etag",
            "library_photos_etag", "library_videos_etag" };

    /**
     * VIDEOS_ETAG is not in this list, so a caller who needs it must pass its own projection.
     */
    static final String[] DEFAULT_PROJECTION_ALBUMS = new String[] { Albums.Columns._ID,
            Albums.Columns.REF_PLUGIN, Albums.Columns.ONLINE_ID, Albums.Columns.TITLE,
            Albums.Columns.DATE_UPDATED, Albums.Columns.TYPE, Albums.Columns.PHOTOS_ETAG,
            Albums.Columns.SYNC_TIME, Albums.Columns.OWNER_NAME };

    static final String[] DEFAULT_PROJECTION_PHOTOS = new String[] { "_id",
            "ref_album", "online_id", "title",
            "image_url", "thumb_url", "width",
            "height", "mime_type", "date_created",
            "date_updated", "rotation", "owner_name",
            "owner_thumb", "sync_time", "content_url" };

    static final String[] DEFAULT_PROJECTION_SUBSCRIBERS = new String[] { "_id",
            "ref_album", "name", "thumb",
            "sync_time" };

    /**
     * Built once in the static block and shared by all provider instances.
     */
    private static final UriMatcher MATCHER;
    private DatabaseHelper mDatabase;
    /**
     * The flag lives only in this object and starts false, so it is not kept across a new provider
     * instance; AtomicBoolean lets calls on different binder threads read and set it without
     * locking.
     */
    private AtomicBoolean mIsSynching = new AtomicBoolean(false);

    static {
        // "#" matches a single numeric segment, so a path like "albums/abc" gets no match and ends
        // in the exception.
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI(AUTHORITY, "plugins", PLUGIN_ALL);
        MATCHER.addURI(AUTHORITY, "plugins/#", PLUGIN_SINGLE);
        MATCHER.addURI(AUTHORITY, Albums.TABLE_NAME, ALBUM_ALL);
        MATCHER.addURI(AUTHORITY, Albums.TABLE_NAME + "/#", ALBUM_SINGLE);
        MATCHER.addURI(AUTHORITY, "subscribers", SUBSCRIBER_ALL);
        MATCHER.addURI(AUTHORITY, "subscribers/#", SUBSCRIBER_SINGLE);
        MATCHER.addURI(AUTHORITY, "media", MEDIA_ALL);
        MATCHER.addURI(AUTHORITY, "media/#", MEDIA_SINGLE);
        MATCHER.addURI(AUTHORITY, "synching", SYNCHING);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that setup succeeded; each request later gets its database from
        // this helper.
        mDatabase = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Use helper.
     *
     * @return The database.
     */
    SQLiteDatabase getReadableDatabase() {
        return mDatabase.getReadableDatabase();
    }

    /**
     * Use helper.
     *
     * @return The database.
     */
    SQLiteDatabase getWritableDatabase() {
        return mDatabase.getWritableDatabase();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        String sortString = sortOrder;
        String table;
        String[] projectionsToUse = projection;
        String selectionToUse = selection;
        // For single-row URIs this is the numeric row id; for the all-rows URIs it is the table
        // name and goes unused.
        final String onlineId = uri.getLastPathSegment();
        final int matchId = MATCHER.match(uri);
        switch (matchId) {
            case PLUGIN_ALL:
                table = "plugins";

                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_PLUGINS;
                }
                break;
            case PLUGIN_SINGLE:
                table = "plugins";

                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_PLUGINS;
                }

                // Example: plugins/5 with selection "name = ?" becomes "_id = 5 AND (name = ?)";
                // the parentheses keep an OR in the caller's clause from widening the match past
                // row 5.
                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case ALBUM_ALL:
                table = Albums.TABLE_NAME;
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_ALBUMS;
                }
                break;
            case ALBUM_SINGLE:
                table = Albums.TABLE_NAME;
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_ALBUMS;
                }

                selectionToUse = Albums.Columns._ID + " = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }
                break;
            case MEDIA_ALL:
                table = "media";
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_PHOTOS;
                }
                break;
            case MEDIA_SINGLE:
                table = "media";
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_PHOTOS;
                }

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }
                break;
            case SUBSCRIBER_ALL:
                table = "subscribers";
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_SUBSCRIBERS;
                }
                break;
            case SUBSCRIBER_SINGLE:
                table = "subscribers";
                if (projectionsToUse == null) {
                    projectionsToUse = DEFAULT_PROJECTION_SUBSCRIBERS;
                }

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }
                break;
            case SYNCHING:
                // Answers only a projection of exactly {"is_synching"}, with a one-row cursor
                // holding 1 or 0; any other projection, null included, gets null.
                if (projectionsToUse != null && projectionsToUse.length == 1
                        && "is_synching".equals(projectionsToUse[0])) {
                    MatrixCursor cursor = new MatrixCursor(projectionsToUse);
                    cursor.addRow(new Object[] { mIsSynching.get() ? 1 : 0 });
                    return cursor;
                }
                return null;
            default:
                // Support of other URLs not yet implemented.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        final SQLiteDatabase db = getReadableDatabase();
        // Returns null when no database is available; otherwise runs the query with no grouping,
        // using the caller's sort order.
        return db == null ? null : db.query(table, projectionsToUse, selectionToUse, selectionArgs,
                null, null, sortString);
    }

    @Override
    public String getType(final Uri uri) {
        // Asking the resolver for a MIME type of any of these URIs therefore throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table;
        Uri result = null;
        // Only all-rows URIs accept inserts; single-row and synching URIs fall to the exception.
        switch (MATCHER.match(uri)) {
            case PLUGIN_ALL:
                table = "plugins";
                break;
            case SUBSCRIBER_ALL:
                table = "subscribers";
                break;
            case ALBUM_ALL:
                table = Albums.TABLE_NAME;
                break;
            case MEDIA_ALL:
                table = "media";
                break;
            default:
                // Support of other URLs not yet implemented.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        final SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            long id = db.insert(table, null, values);
            // SQLiteDatabase.insert returns -1 on failure, so the result stays null and no one is
            // notified.
            if (id >= 0) {
                result = ContentUris.withAppendedId(uri, id);
                // UriMatcher ignores query parameters, so Albums.URI_ALBUMS_SUPPRESS_NOTIFY still
                // matches ALBUM_ALL but skips the notification.
                final String suppressNotify = uri.getQueryParameter(SUPPRESS_NOTIFY);

                if (!TRUE.equals(suppressNotify)) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return result;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        String table;
        int rowsAffected = 0;
        String onlineId = uri.getLastPathSegment();
        String selectionToUse = selection;
        // Set only for single album or media deletes, where the whole table URI is notified as
        // well.
        boolean deletedAlbum = false;
        boolean deletedMedia = false;

        // Unlike query and update, delete has no SYNCHING case, so deleting that URI throws.
        switch (MATCHER.match(uri)) {
            case PLUGIN_ALL:
                table = "plugins";
                break;
            case PLUGIN_SINGLE:
                table = "plugins";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case ALBUM_ALL:
                table = Albums.TABLE_NAME;
                break;
            case ALBUM_SINGLE:
                table = Albums.TABLE_NAME;

                selectionToUse = Albums.Columns._ID + " = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                // Marks that Albums.URI should also be notified, besides the single-row request
                // URI.
                deletedAlbum = true;
                break;
            case MEDIA_ALL:
                table = "media";
                break;
            case MEDIA_SINGLE:
                table = "media";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                deletedMedia = true;
                break;
            case SUBSCRIBER_ALL:
                table = "subscribers";
                break;
            case SUBSCRIBER_SINGLE:
                table = "subscribers";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            default:
                // Support of other URLs not yet implemented.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            // On an all-rows URI a null selection deletes every row of the table.
            rowsAffected = db.delete(table, selectionToUse, selectionArgs);
        }

        // When no row was removed, nothing is notified.
        if (rowsAffected > 0) {
            final String suppressNotify = uri.getQueryParameter(SUPPRESS_NOTIFY);

            if (!TRUE.equals(suppressNotify)) {
                // The table URIs are notified before the request URI, and only when notification
                // is not suppressed.
                if (deletedAlbum) {
                    getContext().getContentResolver().notifyChange(Albums.URI, null);
                }

                if (deletedMedia) {
                    getContext().getContentResolver().notifyChange(Media.URI, null);
                }

                // Notified for every successful delete, after any table URI.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return rowsAffected;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        String table;
        int rowsAffected = 0;
        String onlineId = uri.getLastPathSegment();
        String selectionToUse = selection;

        switch (MATCHER.match(uri)) {
            case PLUGIN_ALL:
                table = "plugins";
                break;
            case PLUGIN_SINGLE:
                table = "plugins";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case ALBUM_ALL:
                table = Albums.TABLE_NAME;
                break;
            case ALBUM_SINGLE:
                table = Albums.TABLE_NAME;

                selectionToUse = Albums.Columns._ID + " = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case MEDIA_ALL:
                table = "media";
                break;
            case MEDIA_SINGLE:
                table = "media";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case SUBSCRIBER_ALL:
                table = "subscribers";
                break;
            case SUBSCRIBER_SINGLE:
                table = "subscribers";

                selectionToUse = "_id = " + onlineId;

                if (selection != null && selection.length() > 0) {
                    selectionToUse += " AND (" + selection + ")";
                }

                break;
            case SYNCHING:
                if (values != null) {
                    // A non-zero "is_synching" value sets the flag and zero clears it; this path
                    // always notifies, ignoring suppress_notify, and returns 1 as the changed
                    // count. Null values or a missing key return 0 and leave the flag as it was.
                    Integer i = values.getAsInteger("is_synching");
                    if (i != null) {
                        mIsSynching.set(i != 0);
                        getContext().getContentResolver().notifyChange(uri, null);
                        return 1;
                    }
                }
                return 0;
            default:
                // Support of other URLs not yet implemented.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            // On an all-rows URI a null selection updates every row.
            rowsAffected = db.update(table, values, selectionToUse, selectionArgs);
        }

        if (rowsAffected > 0) {
            final String suppressNotify = uri.getQueryParameter(SUPPRESS_NOTIFY);
            // Same rule as insert and delete: suppress_notify=true skips the notification, and so
            // does a zero row count.
            if (!TRUE.equals(suppressNotify)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return rowsAffected;
    }

    /**
     * Get URI for social engine.
     * @param type likes/comments/my_like
     * @param mediaType image/video
     * @param albumType type
     * @param pluginId the plugin online id.
     * @param albumOnlineId the album online id.
     * @param onlineId the online id.
     * @return the URI.
     */
    public static Uri getSocialEngineUri(final String type, final MediaType mediaType,
            int albumType, final String pluginId, final String albumOnlineId,
            final String onlineId) {

        // The album type picks the album id passed to the builder: standard albums use their
        // online id, while the other handled types use a fixed name chosen by media type, any
        // non-image type taking the video name. Example: ALBUM_TYPE_LIBRARY with a video gives
        // "library_videos". ALBUM_TYPE_SHARED_BY_FRIENDS and unknown values throw
        // IllegalArgumentException.
        String newAlbumId;
        switch (albumType) {
        case ALBUM_TYPE_STANDARD:
            newAlbumId = albumOnlineId;
            break;
        case ALBUM_TYPE_MY_TAGS:
            newAlbumId = mediaType == MediaType.IMAGE ?
                    "me_photos" : "me_videos";
            break;
        case ALBUM_TYPE_NEW_FROM_FRIENDS:
            newAlbumId = mediaType == MediaType.IMAGE ?
                    "contacts_recent_photos"
                    : "contacts_recent_videos";
            break;
        case ALBUM_TYPE_LIBRARY:
            newAlbumId = mediaType == MediaType.IMAGE ?
                    "library_photos" :
                    "library_videos";
            break;
        default:
            throw new IllegalArgumentException("Unknown album type = " + albumType);
        }

        Uri uri;

        // The type string picks the builder family; standard albums get the photo or video
        // builder, all other types the special builder with the fixed id. Example: "my_like",
        // IMAGE, ALBUM_TYPE_MY_TAGS gives getSpecialMyLike(pluginId, "me_photos", onlineId).
        if (type.equals("likes")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = SocialEngineUriBuilder.getPhotoLikes(pluginId, newAlbumId, onlineId);
                } else {
                    uri = SocialEngineUriBuilder.getVideoLikes(pluginId, newAlbumId, onlineId);
                }
            } else {
                uri = SocialEngineUriBuilder.getSpecialLikes(pluginId, newAlbumId, onlineId);
            }
        } else if (type.equals("comments")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = SocialEngineUriBuilder.getPhotoComments(pluginId, newAlbumId, onlineId);
                } else {
                    uri = SocialEngineUriBuilder.getVideoComments(pluginId, newAlbumId, onlineId);
                }
            } else {
                uri = SocialEngineUriBuilder.getSpecialComments(pluginId, newAlbumId, onlineId);
            }
        } else if (type.equals("my_like")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = SocialEngineUriBuilder.getPhotoMyLike(pluginId, newAlbumId, onlineId);
                } else {
                    uri = SocialEngineUriBuilder.getVideoMyLike(pluginId, newAlbumId, onlineId);
                }
            } else {
                uri = SocialEngineUriBuilder.getSpecialMyLike(pluginId, newAlbumId, onlineId);
            }
        } else {
            // Any type other than likes, comments or my_like ends here.
            throw new IllegalArgumentException("Unknown last path segment = " + type);
        }

        return uri;
    }
}
