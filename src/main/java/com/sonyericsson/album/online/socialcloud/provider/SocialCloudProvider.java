/*
 * A content provider over the SQLite database held by SocialCloudDbHelper, serving rows from the
 * tables that Matcher resolves from each URI. Every query, insert, update and delete turns the URI
 * into a match code and table name, narrows single-row URIs to their id, and hands the work to
 * QueryWrapper or WriterHelper. Afterwards it notifies the content resolver for the same URI. The
 * one helper instance is created in onCreate, shared by all methods and released in shutdown.
 * openFile reads a stored path from the matched row and opens it through the album image cache,
 * while applyBatch wraps a list of operations in one database transaction.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.common.Config;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.provider.WriterHelper;
import com.sonyericsson.album.util.QueryWrapper;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.PicnicException;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The Social cloud provider for photos.
 *
 */
public class SocialCloudProvider extends ContentProvider {
    /**
     * Name of a query parameter. When its value is exactly TRUE, insert, update and delete skip
     * notifyChange.
     */
    public static final String SUPPRESS_NOTIFICATION = "suppress_notification";
    public static final String TRUE = "1";

    private static final String FILE_MODE_READ = "r";
    private static final String[] MIME_TYPE_PROJECTION = { Photos.Columns.MIME_TYPE };
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/image";

    /**
     * Root URI of the provider; Photos and Services build their CONTENT_URI by appending "/photos"
     * and "/services" to it.
     */
    public static final String AUTHORITY = Config.generateAuthority(".online.socialcloud.provider.socialcloudprovider");
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Returned by update, delete and bulkInsert when no writable database could be opened; insert
     * treats any id above it as a successful insert.
     */
    public static final int NO_IX = -1;

    /**
     * Query parameter whose value is passed to QueryWrapper as the row limit; when it is absent,
     * null is passed.
     */
    private static final String LIMIT = "limit";
    /**
     * Bound with a single id argument in getPath.
     */
    private static final String ID_SELECTION = "_id" + "=" + "?";
    private static final String[] BADGE_DATA_COLUMNS = new String[] {
        Services.Columns.BADGE_DATA
    };

    /**
     * Shared by every method and nulled by shutdown, so no other method may run after shutdown.
     */
    private SocialCloudDbHelper mSqliteHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database is reached later through the private
        // get*Database wrappers, which turn an SQLiteException into null.
        mSqliteHelper = new SocialCloudDbHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mSqliteHelper.close();
        mSqliteHelper = null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, final CancellationSignal signal) {
        // Cancellation is checked before any database work starts, and throwIfCanceled throws
        // OperationCanceledException.
        if (signal != null) {
            signal.throwIfCanceled();
        }

        // The table set from the match is kept for most codes; PHOTOS_IN_ALBUM replaces it with a
        // three-table join below.
        int match = Matcher.match(uri);
        String table = Matcher.getTableName(match);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(table);
        switch (match) {
            // Matches addressing a single row by id
            case Matcher.Code.PHOTO:
            case Matcher.Code.ALBUM:
            case Matcher.Code.SERVICE:
            case Matcher.Code.PATH:
            case Matcher.Code.HTTP_REQUEST:
                // SQLiteQueryBuilder combines this clause with the caller's selection using AND.
                // For example, a URI ending in /42 restricts the result to the row with _id 42.
                queryBuilder.appendWhere("_id" + "=" + ContentUris.parseId(uri));
                break;
            // Photos of one album, joined with album_photos and services
            case Matcher.Code.PHOTOS_IN_ALBUM:
                // The second path segment is taken as the album id. appendWhereEscapeString adds
                // it as a quoted, escaped SQL string literal rather than raw text.
                final String albumId = uri.getPathSegments().get(1);
                queryBuilder.setTables(table + ", "
                        + "album_photos" + ", "
                        + Services.NAME);

                queryBuilder.appendWhere("album_id" + "=");
                queryBuilder.appendWhereEscapeString(albumId);
                // Unqualified album_id and photo_id refer to album_photos. With album id 7 the
                // clause reads album_id='7' AND photo_id=photos._id AND
                // photos.service_id=services._id, which pairs each photo with its service row.
                queryBuilder.appendWhere(" AND " +
                        "photo_id" + "=" + Photos.withName(Photos.Columns._ID) +
                        " AND " + Photos.withName(Photos.Columns.SERVICE_ID) + "=" +
                        Services.withName(Services.Columns._ID));
                break;
            default:
                break;
        }

        // An unopenable database yields a null cursor instead of an exception.
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        // Group-by and having are always null here; only sortOrder, the limit parameter and the
        // signal are passed on.
        Cursor cursor = QueryWrapper.query(queryBuilder, db, projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter(LIMIT), signal);

        if (cursor != null) {
            // Registering the request URI lets the notifyChange calls of the write methods on that
            // URI reach observers of this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return null;
        }

        // The returned URI is built from the table's content URI, not the request URI. For
        // example, a new id 5 gives that content URI with /5 appended.
        int match = Matcher.match(uri);
        Uri tableUri = Matcher.getContentUri(match);
        long id = WriterHelper.insert(db, Matcher.getTableName(match), values, -1L);

        // Ids of 0 and above count as inserted; otherwise null is returned and nobody is notified.
        if (id > NO_IX) {
            if (!suppressNotification(uri)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return ContentUris.withAppendedId(tableUri, id);
        }
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return NO_IX;
        }

        // Collection URIs use the caller's selection unchanged, while single-row URIs get the id
        // prepended by parseIdAndAddSelection.
        String updateSelection = selection;
        int match = Matcher.match(uri);
        switch (match) {
            case Matcher.Code.PHOTO:
            case Matcher.Code.ALBUM:
            case Matcher.Code.SERVICE:
            case Matcher.Code.PATH:
            case Matcher.Code.HTTP_REQUEST:
                updateSelection = parseIdAndAddSelection(uri, selection);
                break;
            case Matcher.Code.PHOTOS:
            case Matcher.Code.ALBUMS:
            case Matcher.Code.ALBUM_PHOTOS:
            case Matcher.Code.SERVICES:
            case Matcher.Code.PATHS:
            case Matcher.Code.HTTP_REQUESTS:
                break;
            default:
                throw new IllegalArgumentException("Update is not supported with URI: " + uri +
                        " match: " + match);
        }

        int rows = WriterHelper.update(db, Matcher.getTableName(match), values, updateSelection,
                selectionArgs);

        // Observers are told only when at least one row actually changed and notification is not
        // suppressed.
        if (rows > 0 && !suppressNotification(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return NO_IX;
        }

        int rows;
        String deleteSelection = selection;
        int match = Matcher.match(uri);
        switch (match) {
            case Matcher.Code.PHOTO:
            case Matcher.Code.ALBUM:
            case Matcher.Code.SERVICE:
            case Matcher.Code.PATH:
            case Matcher.Code.HTTP_REQUEST:
                deleteSelection = parseIdAndAddSelection(uri, selection);
                break;
            case Matcher.Code.PHOTOS:
            case Matcher.Code.ALBUMS:
            case Matcher.Code.ALBUM_PHOTOS:
            case Matcher.Code.SERVICES:
            case Matcher.Code.PATHS:
            case Matcher.Code.HTTP_REQUESTS:
                break;
            // ALL empties the whole database through the helper instead of one table, then returns
            // right away with the helper's result.
            case Matcher.Code.ALL:
                rows = mSqliteHelper.clearDb();
                if (rows > 0 && !suppressNotification(uri)) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rows;
            default:
                throw new IllegalArgumentException("Update is not supported with URI: " + uri +
                        " match: " + match);
        }

        rows = WriterHelper.delete(db, Matcher.getTableName(match), deleteSelection, selectionArgs);
        if (rows > 0 && !suppressNotification(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return NO_IX;
        }

        // This resolves the table straight from the URI, with no match-code check as in update and
        // delete.
        int rows = WriterHelper.bulkInsert(db, Matcher.getTableName(uri), values);
        // Notifies every time, whatever the row count or the suppress_notification parameter.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws
            OperationApplicationException {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            throw new OperationApplicationException("Failed to open WritableDatabase.");
        }

        // If super.applyBatch or any operation throws, setTransactionSuccessful is skipped and
        // endTransaction in finally rolls back the transaction.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(final Uri uri) {
        switch (Matcher.match(uri)) {
            case Matcher.Code.PHOTO:
                // The photo's mime_type is read through query, so the id restriction applies. Only
                // exactly one matching row yields a type; zero rows or a null cursor end in null.
                Cursor cursor = query(uri, MIME_TYPE_PROJECTION, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                            int index = cursor
                                    .getColumnIndexOrThrow(Photos.Columns.MIME_TYPE);
                            return cursor.getString(index);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;
            case Matcher.Code.PHOTOS:
                return CONTENT_TYPE;
            default:
                break;
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode,
            final CancellationSignal signal) throws FileNotFoundException {
        if (signal != null) {
            signal.throwIfCanceled();
        }

        // Only read mode is served; every other mode, "rw" included, falls through to
        // IllegalArgumentException.
        if (FILE_MODE_READ.equals(mode)) {
            ImageCache cache = AlbumCache.getInstance(getContext());
            try {
                // A FileNotFoundException from getPath propagates as is, and the finally block
                // closes the cache on every path.
                String path = getPath(uri);
                return cache.getSourceFile(new ImageSourceRequest(path), signal);
            } catch (PicnicException e) {
                throw new FileNotFoundException("Unexpected error when reading file");
            } finally {
                cache.close();
            }
        }
        throw new IllegalArgumentException("File mode is not supported: " + mode);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        return openFile(uri, mode, null);
    }

    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Writes the helper's dump text and flushes at once so the output is not held in the
        // writer's buffer.
        writer.println(mSqliteHelper.getDump());
        writer.flush();
    }

    /**
     * Gets the badge data path stored for the row identified by the id of the URI.
     *
     * @param uri A URI with a row id.
     * @return The non-empty badge data path of the row.
     * @throws FileNotFoundException Thrown if the uri is null or not recognized, has no
     *             parsable id, the database could not be opened or no path was found.
     */
    private String getPath(final Uri uri) throws FileNotFoundException {
        if (uri == null) {
            throw new FileNotFoundException("Uri was null");
        }

        int match = Matcher.match(uri);
        if (!Matcher.isMatch(match)) {
            throw new FileNotFoundException("Did not recognize URI: " + uri);
        }

        long photoId;
        try {
            photoId = ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("Could not parse ID from URI: " + uri);
        }

        // The id is bound as an argument to "_id=?". For example, id 12 gives the argument "12".
        String[] args = { String.valueOf(photoId) };
        String table = Matcher.getTableName(match);

        SQLiteDatabase dbReadable = getReadableDatabase();
        if (dbReadable == null) {
            throw new FileNotFoundException("Failed to open ReadableDatabase.");
        }

        Cursor cursor = dbReadable.query(table, BADGE_DATA_COLUMNS, ID_SELECTION, args, null, null,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Index 0 is badge_data, the projection's only column. A null or empty value
                    // falls through to the final exception, just as no row does.
                    String dataPath = cursor.getString(0);
                    if (!TextUtils.isEmpty(dataPath)) {
                        return dataPath;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        throw new FileNotFoundException("Could not find URI: " + uri);
    }

    /**
     * The SQLiteException is logged and mapped to null; every caller checks for null before use.
     */
    private SQLiteDatabase getReadableDatabase() {
        try {
            return mSqliteHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            Logger.e("Failed to get ReadableDatabase.", e);
        }
        return null;
    }

    private SQLiteDatabase getWritableDatabase() {
        try {
            return mSqliteHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.e("Failed to get WritableDatabase.", e);
        }
        return null;
    }

    /**
     * Parses {@link ContentUris} id from the given uri and adds a selection on
     * the _ID column only.
     *
     * @param uri The uri containing ID.
     * @param selection Selection statement.
     * @return The modified selection with _ID.
     */
    private static String parseIdAndAddSelection(final Uri uri, final String selection) {
        // For example, /3 with selection "title=?" gives "_id = 3 AND (title=?)". The parentheses
        // keep an OR inside the caller's selection from escaping the id restriction. A non-numeric
        // last segment makes parseId throw NumberFormatException.
        String ixSelection = "_id" + " = " + ContentUris.parseId(uri);
        if (selection != null && !selection.isEmpty()) {
            ixSelection += " AND (" + selection + ")";
        }
        return ixSelection;
    }

    private static boolean suppressNotification(final Uri uri) {
        // Only the exact string "1" suppresses notification; values such as "true" do not.
        return TRUE.equals(uri.getQueryParameter(SUPPRESS_NOTIFICATION));
    }
}
