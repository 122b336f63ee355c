/*
 * Stores online plugins, their albums and the albums' media in SQLite tables behind one authority,
 * and serves them through content uris that name either a whole table or one row by numeric id.
 * Queries join media to albums to plugins, so each returned row also carries columns of its parent
 * rows, while insert, update and delete each touch a single table. Callers can add
 * suppress_notify=true to skip change notifications, disable_transaction=true to run an update
 * without its own transaction, and limit to cap the rows a query returns. All database work goes
 * through the one helper created in onCreate. A static helper, independent of the database, maps
 * album type, media type and an action name to a social engine uri.
 */
package com.sonyericsson.album.online.socialengine.provider;

import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_LIBRARY;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_MY_TAGS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_NEW_FROM_FRIENDS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_STANDARD;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.util.CancellationUtil;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;

/**
 * A content provider for the online plugins, albums and media.
 */
public final class OnlineProvider extends ContentProvider {

    /**
     * Data provider authority.
     */
    public static final String AUTHORITY = "com.sonyericsson.album.online.albums";

    /**
     * Base uri for the content provider.
     */
    public static final Uri BASE_URI =
            new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();

    /**
     * The query for disable transaction.
     */
    public static final String DISABLE_TRANSACTION = "disable_transaction";

    /**
     * The query for suppress notification.
     */
    public static final String SUPPRESS_NOTIFY = "suppress_notify";

    /**
     * The query value true.
     */
    public static final String TRUE = "true";

    /**
     * Queried item is not supported.
     */
    public static final int NOT_SUPPORTED = 0;

    /**
     * Queried item is supported.
     */
    public static final int SUPPORTED = 1;

    /**
     * Match codes returned by MATCHER; the _ALL codes select a whole table and the _SINGLE codes
     * also filter on the row id taken from the last path segment.
     */
    private static final int PLUGIN_ALL = 1;

    private static final int PLUGIN_SINGLE = 2;

    private static final int ALBUM_ALL = 3;

    private static final int ALBUM_SINGLE = 4;

    private static final int MEDIA_ALL = 7;

    private static final int MEDIA_SINGLE = 8;

    /**
     * Query parameter read by query and handed to the builder as the SQL LIMIT, so a media uri
     * with limit=20 returns at most 20 rows.
     */
    private static final String LIMIT = "limit";


    /**
     * Used when a plugin query passes a null projection; ME_VIDEOS_ETAG,
     * CONTACTS_RECENT_VIDEOS_ETAG and USER_ID are not listed, so callers needing them must pass
     * their own projection.
     */
    private static final String[] DEFAULT_PROJECTION_PLUGINS = {
            Plugins.withTableName(Plugins.Columns._ID),
            Plugins.withTableName(Plugins.Columns.ONLINE_ID),
            Plugins.withTableName(Plugins.Columns.NAME),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_COMMENTS),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_LIKES),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_DELETE),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_ADD_TO_ALBUM),
            Plugins.withTableName(Plugins.Columns.SYNC_TIME),
            Plugins.withTableName(Plugins.Columns.ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_SHARED_ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.ME_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_RECENT_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_VIDEOS_ETAG),
            };

    /**
     * Default projection for album uris, whose query joins albums with plugins; every column is
     * table-qualified because names such as _id, online_id and sync_time exist in both tables and
     * would otherwise be ambiguous.
     */
    private static final String[] DEFAULT_PROJECTION_ALBUMS = {
            Plugins.withTableName(Plugins.Columns.NAME),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_COMMENTS),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_LIKES),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_DELETE),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_ADD_TO_ALBUM),
            Plugins.withTableName(Plugins.Columns.ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_SHARED_ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.ME_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_RECENT_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_VIDEOS_ETAG),
            Albums.withTableName("_id"),
            Albums.withTableName("ref_plugin"),
            Albums.withTableName("online_id"),
            Albums.withTableName("title"),
            Albums.withTableName("date_updated"),
            Albums.withTableName("type"),
            Albums.withTableName("photos_etag"),
            Albums.withTableName("sync_time"),
            Albums.withTableName("owner_name"),
            };

    /**
     * Default projection for media uris over the three-table join, giving each media row its
     * album's title, type and photos_etag plus the plugin's flags and etags; the album _id is left
     * out because media.ref_album equals it under the join condition.
     */
    private static final String[] DEFAULT_PROJECTION_PHOTOS = {
            Plugins.withTableName(Plugins.Columns.NAME),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_COMMENTS),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_LIKES),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_DELETE),
            Plugins.withTableName(Plugins.Columns.SUPPORTS_ADD_TO_ALBUM),
            Plugins.withTableName(Plugins.Columns.ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_SHARED_ALBUMS_ETAG),
            Plugins.withTableName(Plugins.Columns.ME_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.CONTACTS_RECENT_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_PHOTOS_ETAG),
            Plugins.withTableName(Plugins.Columns.LIBRARY_VIDEOS_ETAG),
            Albums.withTableName("ref_plugin"),
            Albums.withTableName("title"),
            Albums.withTableName("type"),
            Albums.withTableName("photos_etag"),
            Media.withTableName("_id"),
            Media.withTableName("ref_album"),
            Media.withTableName("online_id"),
            Media.withTableName("title"),
            Media.withTableName("image_url"),
            Media.withTableName("thumb_url"),
            Media.withTableName("width"),
            Media.withTableName("height"),
            Media.withTableName("mime_type"),
            Media.withTableName("date_created"),
            Media.withTableName("date_updated"),
            Media.withTableName("rotation"),
            Media.withTableName("owner_name"),
            Media.withTableName("owner_thumb"),
            Media.withTableName("content_url"),
            Media.withTableName("sync_time"),
            };

    /**
     * "#" matches only a numeric segment, so albums/12 gives ALBUM_SINGLE while albums/abc gives
     * NO_MATCH, which makes every operation throw IllegalStateException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, Plugins.TABLE_NAME, PLUGIN_ALL);
        MATCHER.addURI(AUTHORITY, Plugins.TABLE_NAME + "/#", PLUGIN_SINGLE);
        MATCHER.addURI(AUTHORITY, "albums", ALBUM_ALL);
        MATCHER.addURI(AUTHORITY, "albums/#", ALBUM_SINGLE);
        MATCHER.addURI(AUTHORITY, "media", MEDIA_ALL);
        MATCHER.addURI(AUTHORITY, "media/#", MEDIA_SINGLE);
    }

    /**
     * Set once in onCreate and used by every query and write; the provider keeps no other
     * per-instance state.
     */
    private DatabaseHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Queries plugins, albums or media. It supports cancellation of ongoing queries.
     * The returned cursor is registered for change notifications on the given uri.
     * Throws an exception for an unknown uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal cancellationSignal) {
        CancellationUtil.throwIfCanceled(cancellationSignal);
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        // groupBy and having stay null on every path and exist only to fill the builder's query
        // signature.
        String groupBy = null;
        String having = null;
        int match = MATCHER.match(uri);
        switch (match) {
            case PLUGIN_ALL:
                projection = getProjection(projection, DEFAULT_PROJECTION_PLUGINS);
                qBuilder.setTables(Plugins.TABLE_NAME);
                break;
            case PLUGIN_SINGLE:
                projection = getProjection(projection, DEFAULT_PROJECTION_PLUGINS);
                qBuilder.setTables(Plugins.TABLE_NAME);
                // Restricts to the row whose _id equals the last segment, e.g. plugins/3 adds
                // "_id=3"; the builder then combines this where clause with the caller's selection
                // using AND.
                qBuilder.appendWhere(Plugins.Columns._ID + "=" + uri.getLastPathSegment());
                break;
            case ALBUM_ALL:
                projection = getProjection(projection, DEFAULT_PROJECTION_ALBUMS);
                // Listing two tables makes a cross product; the where clause below narrows it to
                // an inner join, so each album appears once with its plugin and albums whose
                // ref_plugin matches no plugin row are not returned.
                qBuilder.setTables("albums, " + Plugins.TABLE_NAME);
                qBuilder.appendWhere(
                        Albums.withTableName("ref_plugin")
                                + "=" + Plugins.withTableName(Plugins.Columns._ID));
                break;
            case ALBUM_SINGLE:
                projection = getProjection(projection, DEFAULT_PROJECTION_ALBUMS);
                qBuilder.setTables("albums, " + Plugins.TABLE_NAME);
                qBuilder.appendWhere(
                        Albums.withTableName("ref_plugin")
                                + "=" + Plugins.withTableName(Plugins.Columns._ID));
                // appendWhere concatenates fragments with no separator, so this one must start
                // with " AND " to yield e.g. "albums.ref_plugin=plugins._id AND albums._id=5".
                qBuilder.appendWhere(
                        " AND " + Albums.withTableName("_id")
                                + "=" + uri.getLastPathSegment());
                break;
            case MEDIA_ALL:
                projection = getProjection(projection, DEFAULT_PROJECTION_PHOTOS);
                // Joins media to albums through ref_album and albums to plugins through
                // ref_plugin; media whose album or plugin row is missing drop out of the result.
                qBuilder.setTables("media, albums, " + Plugins.TABLE_NAME);
                qBuilder.appendWhere(
                        Media.withTableName("ref_album")
                                + "=" + Albums.withTableName("_id"));
                qBuilder.appendWhere(
                        " AND " + Albums.withTableName("ref_plugin")
                                + "=" + Plugins.withTableName(Plugins.Columns._ID));
                break;
            case MEDIA_SINGLE:
                projection = getProjection(projection, DEFAULT_PROJECTION_PHOTOS);
                qBuilder.setTables("media, albums, " + Plugins.TABLE_NAME);
                qBuilder.appendWhere(
                        Media.withTableName("ref_album")
                                + "=" + Albums.withTableName("_id"));
                qBuilder.appendWhere(
                        " AND " + Albums.withTableName("ref_plugin")
                                + "=" + Plugins.withTableName(Plugins.Columns._ID));
                // Qualified with the media table because _id exists in all three joined tables;
                // media/9 adds "media._id = 9".
                qBuilder.appendWhere(
                        " AND " + Media.withTableName("_id")
                                + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        // getQueryParameter gives null when the parameter is absent, which builds a query without
        // a LIMIT clause.
        String limit = uri.getQueryParameter(LIMIT);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor c = null;
        // If the helper yields no database the method returns null instead of throwing, so callers
        // must handle a null cursor.
        if (db != null) {
            // The cancellation signal is passed on so a query cancelled while running stops with
            // OperationCanceledException instead of returning a cursor.
            c = qBuilder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder,
                    limit, cancellationSignal);
            if (c != null) {
                // Registers the cursor on the request uri so the notifyChange calls in the write
                // methods below can reach it; the platform matches observers by uri path.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Passes a null signal, so queries through this overload cannot be cancelled.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Insert operation of social engine content provider.
     * Performs the actual insertion of data to the internal sql.
     * If a constraint is violated during an insertion,
     * the operation is aborted and null is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null when the database is unavailable or an insert breaks a constraint.
        Uri result = null;
        String tableName;
        // Only table uris are accepted; a row uri such as albums/4 falls to default and throws,
        // because the new row's id comes from the database.
        switch (MATCHER.match(uri)) {
            case PLUGIN_ALL:
                tableName = Plugins.TABLE_NAME;
                break;
            case ALBUM_ALL:
                tableName = "albums";
                break;
            case MEDIA_ALL:
                tableName = "media";
                break;
            default:
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        Uri uriToNewRow = null;
        SQLiteDatabase database = mDatabase.getWritableDatabase();
        if (database != null) {
            long id = 0;
            try {
                // insertOrThrow turns a constraint violation, such as a values set lacking the NOT
                // NULL plugin name, into an exception that is logged and answered with null; other
                // SQL errors still propagate to the caller.
                id = database.insertOrThrow(tableName, null, values);
            } catch (SQLiteConstraintException sqle) {
                Logger.e("SQLiteConstraintException during insert: " + sqle.toString());
                return result;
            }
            if (id >= 0) {
                // Appends the new rowid to the request uri, keeping its query string, e.g.
                // media?suppress_notify=true with id 42 gives media/42?suppress_notify=true, which
                // MEDIA_SINGLE matches.
                uriToNewRow = ContentUris.withAppendedId(uri, id);

                String queryParamSupress = uri.getQueryParameter(SUPPRESS_NOTIFY);
                // Only the exact string "true" suppresses the notification; "TRUE" or "1" still
                // notify.
                if (!TRUE.equals(queryParamSupress)) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
            result = uriToNewRow;
        }
        return result;
    }

    /**
     * Delete operation of social engine content provider.
     * Performs the actual deletion of data from the internal database.
     * Returns the number of deleted rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For table uris the caller's selection is used unchanged, so a null selection deletes
        // every row of that table.
        String constraint = selection;
        String lastPathSegment = uri.getLastPathSegment();
        String tableName;
        boolean isSingleAlbumDelete = false;
        boolean isSingleMediaDelete = false;
        switch (MATCHER.match(uri)) {
            case PLUGIN_ALL:
                tableName = Plugins.TABLE_NAME;
                break;
            case PLUGIN_SINGLE:
                tableName = Plugins.TABLE_NAME;
                // Row uris build an id condition and wrap any caller selection in parentheses,
                // e.g. plugins/3 with "name=?" gives "_id=3 AND (name=?)", so an OR inside the
                // selection cannot widen the delete beyond row 3.
                constraint = Plugins.Columns._ID + "=" + lastPathSegment;
                if (selection != null && selection.length() > 0) {
                    constraint += " AND (" + selection + ")";
                }
                break;
            case ALBUM_ALL:
                tableName = "albums";
                break;
            case ALBUM_SINGLE:
                tableName = "albums";
                constraint = "_id=" + lastPathSegment;
                if (selection != null && selection.length() > 0) {
                    constraint += " AND (" + selection + ")";
                }
                // These flags choose the extra notifications below; deleting a single plugin row
                // sets neither.
                isSingleAlbumDelete = true;
                break;
            case MEDIA_ALL:
                tableName = "media";
                break;
            case MEDIA_SINGLE:
                tableName = "media";
                constraint = "_id=" + lastPathSegment;
                if (selection != null && selection.length() > 0) {
                    constraint += " AND (" + selection + ")";
                }
                isSingleMediaDelete = true;
                break;
            default:
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        int nbrRowsDeleted = 0;
        SQLiteDatabase database = mDatabase.getWritableDatabase();
        if (database != null) {
            nbrRowsDeleted = database.delete(tableName, constraint, selectionArgs);
        }
        // Nothing is notified when no row matched or the database was unavailable.
        if (nbrRowsDeleted > 0) {
            String queryParamSupress = uri.getQueryParameter(SUPPRESS_NOTIFY);
            if (!TRUE.equals(queryParamSupress)) {
                // A single album or media delete also notifies Albums.URI or Media.URI before the
                // request uri itself.
                if (isSingleAlbumDelete) {
                    getContext().getContentResolver().notifyChange(Albums.URI, null);
                }

                if (isSingleMediaDelete) {
                    getContext().getContentResolver().notifyChange(Media.URI, null);
                }
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return nbrRowsDeleted;
    }

    /**
     * Update operation of social engine content provider.
     * Performs the actual update of data to the internal database.
     *
     * Unless disabled by the uri, the update runs in a transaction that is
     * rolled back if it fails.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String constraint = selection;
        String lastPathSegment = uri.getLastPathSegment();
        String tableName;
        String queryParamSupress;
        // Any value other than exactly "true", including an absent parameter, keeps the update
        // inside a transaction.
        boolean useTransaction = !TRUE.equals(uri.getQueryParameter(DISABLE_TRANSACTION));
        int nbrRowsUpdated = 0;
        // Obtained before the try so that a failure here never reaches the endTransaction call in
        // finally.
        SQLiteDatabase database = mDatabase.getWritableDatabase();
        try {
            if (useTransaction) {
                // The transaction starts before the uri is matched, so an unknown uri throws
                // inside the try and finally still ends the transaction, which then rolls back
                // because success was never marked.
                database.beginTransaction();
            }
            switch (MATCHER.match(uri)) {
                case PLUGIN_ALL:
                    tableName = Plugins.TABLE_NAME;
                    break;
                case PLUGIN_SINGLE:
                    tableName = Plugins.TABLE_NAME;
                    // Same id condition and parenthesized selection as delete, with spaces, e.g.
                    // albums/7 with "title=?" gives "_id = 7 AND (title=?)".
                    constraint = Plugins.Columns._ID + " = " + lastPathSegment;
                    if (selection != null && selection.length() > 0) {
                        constraint += " AND (" + selection + ")";
                    }
                    break;
                case ALBUM_ALL:
                    tableName = "albums";
                    break;
                case ALBUM_SINGLE:
                    tableName = "albums";
                    constraint = "_id = " + lastPathSegment;
                    if (selection != null && selection.length() > 0) {
                        constraint += " AND (" + selection + ")";
                    }
                    break;
                case MEDIA_ALL:
                    tableName = "media";
                    break;
                case MEDIA_SINGLE:
                    tableName = "media";
                    constraint = "_id = " + lastPathSegment;
                    if (selection != null && selection.length() > 0) {
                        constraint += " AND (" + selection + ")";
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown URL: " + uri.toString());
            }
            nbrRowsUpdated = database.update(tableName, values, constraint, selectionArgs);
            if (useTransaction) {
                // If the update throws, this line is skipped and endTransaction in finally rolls
                // the change back; once marked, endTransaction commits it.
                database.setTransactionSuccessful();
            }
            if (nbrRowsUpdated > 0) {
                queryParamSupress = uri.getQueryParameter(SUPPRESS_NOTIFY);
                // Both conditions must hold, so an update sent with disable_transaction=true never
                // notifies, whatever suppress_notify says.
                if (!TRUE.equals(queryParamSupress) && useTransaction) {
                        getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        } finally {
            if (useTransaction) {
                database.endTransaction();
            }
        }
        return nbrRowsUpdated;
    }

    /**
     * applyBatch implementation of social engine content provider.
     * All operations are performed within the same transaction and
     * the media observers are notified only after a successful operation.
     * Returns the operations results.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Stays null when the helper gives no database, and in that case none of the operations
        // are applied.
        ContentProviderResult[] results = null;
        SQLiteDatabase db =  mDatabase.getWritableDatabase();
        if (db != null) {
            try {
                // super.applyBatch applies each operation through this provider's insert, update
                // and delete; provided mDatabase returns the same database each time, update's own
                // transaction nests inside this one, and an exception from any operation skips
                // setTransactionSuccessful so the whole batch rolls back.
                db.beginTransaction();
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
                // After a non-empty batch only the media table uri, the one MEDIA_ALL matches, is
                // notified here, whichever tables the operations touched; each operation may also
                // have notified its own uri unless that uri carried suppress_notify=true.
                if (results != null && results.length > 0) {
                    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(AUTHORITY).appendPath("media").build();
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            } finally {
                db.endTransaction();
            }
        }
        return results;
    }

    /**
     * Gets social engine uri for given parameters.
     *
     * @param lastPathSegment last path segment (comments, likes or my_like)
     * @param mediaType the type of media
     * @param albumType the type of album
     * @param pluginOnlineId online id of plugin
     * @param albumOnlineId online id of album
     * @param onlineId online id of media
     *
     * @return built uri
     */
    public static Uri getSocialEngineUri(String lastPathSegment, MediaType mediaType, int albumType,
            String pluginOnlineId, String albumOnlineId, String onlineId) {
        Uri uri = null;
        String albumOnlineIdWithType = albumOnlineId;
        // Standard albums keep the given album online id; the three special types ignore it and
        // substitute a fixed id picked by media type, where any type other than IMAGE, including
        // null, picks the video id. For example ALBUM_TYPE_MY_TAGS with IMAGE and "likes" ends in
        // getSpecialLikes("me_photos", onlineId).
        switch (albumType) {
            case ALBUM_TYPE_STANDARD:
                break;
            case ALBUM_TYPE_MY_TAGS:
                if (mediaType == MediaType.IMAGE) {
                    albumOnlineIdWithType = "me_photos";
                } else {
                    albumOnlineIdWithType = "me_videos";
                }
                break;
            case ALBUM_TYPE_NEW_FROM_FRIENDS:
                if (mediaType == MediaType.IMAGE) {
                    albumOnlineIdWithType = "contacts_recent_photos";
                } else {
                    albumOnlineIdWithType = "contacts_recent_videos";
                }
                break;
            case ALBUM_TYPE_LIBRARY:
                if (mediaType == MediaType.IMAGE) {
                    albumOnlineIdWithType = "library_photos";
                } else {
                    albumOnlineIdWithType = "library_videos";
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown album type = " + albumType);
        }
        // The builder is bound to the plugin's online id; the branches below pick one of nine
        // builder calls by action name, then standard versus special album, then image versus
        // other media.
        SocialEngineUriBuilder socialEngineUriBuilder = new SocialEngineUriBuilder(pluginOnlineId);
        // A null lastPathSegment throws NullPointerException here; any string other than likes,
        // comments or my_like throws IllegalArgumentException, and an unknown album type has
        // already thrown above.
        if (lastPathSegment.equals("likes")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = socialEngineUriBuilder.getPhotoLikes(albumOnlineIdWithType, onlineId);
                } else {
                    uri = socialEngineUriBuilder.getVideoLikes(albumOnlineIdWithType, onlineId);
                }
            } else {
                uri = socialEngineUriBuilder.getSpecialLikes(albumOnlineIdWithType, onlineId);
            }
        } else if (lastPathSegment.equals("comments")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = socialEngineUriBuilder.getPhotoComments(albumOnlineIdWithType, onlineId);
                } else {
                    uri = socialEngineUriBuilder.getVideoComments(albumOnlineIdWithType, onlineId);
                }
            } else {
                uri = socialEngineUriBuilder.getSpecialComments(albumOnlineIdWithType, onlineId);
            }
        } else if (lastPathSegment.equals("my_like")) {
            if (albumType == ALBUM_TYPE_STANDARD) {
                if (mediaType == MediaType.IMAGE) {
                    uri = socialEngineUriBuilder.getPhotoMyLike(albumOnlineIdWithType, onlineId);
                } else {
                    uri = socialEngineUriBuilder.getVideoMyLike(albumOnlineIdWithType, onlineId);
                }
            } else {
                uri = socialEngineUriBuilder.getSpecialMyLike(albumOnlineIdWithType, onlineId);
            }
        } else {
            throw new IllegalArgumentException("Unknown last path segment = " + lastPathSegment);
        }
        return uri;
    }
    /**
     * @param projection the requested projection, may be null
     * @param defaultProjection the projection used when none is requested
     * @return the projection to use
     */
    private static String[] getProjection(String[] projection, String[] defaultProjection) {
        // Only null selects the default; an empty array is non-null and is returned as given.
        String[] usedProjection = defaultProjection;
        if (projection != null) {
            usedProjection = projection;
        }
        return usedProjection;
    }
}
