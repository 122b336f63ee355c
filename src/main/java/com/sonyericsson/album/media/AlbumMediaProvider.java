/*
 * Exposes the album media SQLite database as a content provider. Each request URI is resolved by
 * AlbumMediaUriMatcher to a code, which getTable or getView, getSelection and getSelectionArgs
 * turn into a table or view name, a WHERE clause and its arguments. Item URIs such as nodes/<id>
 * add one condition and one argument taken from the path. Reads may target views, but writes only
 * reach tables; inserts use SQLite REPLACE, and writes notify observers through the shared
 * ContentResolver. One query code skips this path and runs the UNION SQL built by
 * CloudMediasSqlHelper, and the "scan" call is handed to AlbumMediaScanMethod.
 */
package com.sonyericsson.album.media;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.provider.AmazonDriveContract;

import java.util.ArrayList;

/**
 * The implementation of AlbumMediaProvider.
 *
 */
public class AlbumMediaProvider extends ContentProvider {

    /**
     * PARAM_INSERT_IF_NOT_EXISTS. If the given URI of an update method contains this parameter, perform insert
     * instead of update if there is no such a row.
     */
    public static final String PARAM_INSERT_IF_NOT_EXISTS = "insert_if_not_exists";

    /**
     * Created in onCreate; each request asks it for a readable or writable database instead of
     * keeping a connection in a field.
     */
    private AlbumMediaDatabaseHelper mDatabaseHelper;

    /**
     * Built in attachInfo from the provider's authority; every dispatch here and in
     * AlbumMediaScanMethod goes through it, so it must exist before the first request.
     */
    private AlbumMediaUriMatcher mUriMatcher;

    private Context mContext;

    /**
     * Target of every change notification and the resolver that returned cursors are registered
     * against.
     */
    private ContentResolver mContentResolver;

    /**
     * The matcher is not built here; it needs the authority from ProviderInfo, which only
     * attachInfo receives.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = new AlbumMediaDatabaseHelper(mContext);
        mContentResolver = mContext.getContentResolver();
        return true;
    }

    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        // The framework's attachInfo calls onCreate, so the context and helper exist first, and
        // the matcher is assigned only after onCreate has returned.
        super.attachInfo(context, info);
        mUriMatcher = new AlbumMediaUriMatcher(info.authority);
    }

    /**
     * Delegates with no cancellation signal, so both query overloads take the same path.
     */
    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, final CancellationSignal cancellationSignal) {

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        final Cursor cursor;
        // This code ignores selection and selectionArgs, because the UNION SQL takes only the
        // projection and sort order; the projection must not be null.
        if (mUriMatcher.match(uri) == AlbumMediaUriMatcher.CLOUD_MEDIAS_FOR_ALL_CONTENTS_WITH_GROUP_COVER) {
            cursor = getCloudMedias(db, projection, sortOrder, cancellationSignal);
        } else {
            // Every other code goes through getQuery, which may read views as well as tables; an
            // unknown URI throws IllegalArgumentException.
            cursor = getQuery(db, uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        }
        // Ties the cursor to the request URI so the notifications sent by the write methods reach
        // its observers.
        cursor.setNotificationUri(mContentResolver, uri);
        return cursor;
    }

    /**
     * Collection codes give vnd.android.cursor.dir types and single-row codes give
     * vnd.android.cursor.item types.
     */
    @Override
    public String getType(@NonNull final Uri uri) {
        final String result;
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.AMAZON_NODES:
            case AlbumMediaUriMatcher.AMAZON_NODE_CHILDREN:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.nodes";
                break;
            case AlbumMediaUriMatcher.AMAZON_NODE:
            case AlbumMediaUriMatcher.AMAZON_ROOT:
                result = "vnd.android.cursor.item/vnd.com.sonymobile.album.media.nodes";
                break;
            case AlbumMediaUriMatcher.AMAZON_PROPS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.props";
                break;
            case AlbumMediaUriMatcher.AMAZON_PROP:
                result = "vnd.android.cursor.item/vnd.com.sonymobile.album.media.props";
                break;
            case AlbumMediaUriMatcher.AMAZON_LABELS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.labels";
                break;
            case AlbumMediaUriMatcher.AMAZON_EDGES:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.edges";
                break;
            case AlbumMediaUriMatcher.AMAZON_PREFS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.prefs";
                break;
            case AlbumMediaUriMatcher.AMAZON_PREF:
                result = "vnd.android.cursor.item/vnd.com.sonymobile.album.media.prefs";
                break;
            case AlbumMediaUriMatcher.CLOUD_MEDIAS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.cloud_medias";
                break;
            case AlbumMediaUriMatcher.CLOUD_MEDIA:
                result = "vnd.android.cursor.item/vnd.com.sonymobile.album.media.cloud_medias";
                break;
            case AlbumMediaUriMatcher.LOCAL_MEDIAS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.local_medias";
                break;
            case AlbumMediaUriMatcher.MEDIA_STATUS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.media_status";
                break;
            case AlbumMediaUriMatcher.MEDIA_FILES:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.media_files";
                break;
            case AlbumMediaUriMatcher.UPLOAD_STATUS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.upload_status";
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUOTAS:
                result = "vnd.android.cursor.dir/vnd.com.sonymobile.album.media.quota";
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUOTA:
                result = "vnd.android.cursor.item/vnd.com.sonymobile.album.media.quota";
                break;
            // These two codes return the bare table name rather than a vnd type string.
            case AlbumMediaUriMatcher.UPLOAD_QUEUE:
                result = "upload_queue";
                break;
            case AlbumMediaUriMatcher.UPLOAD_BLACK_LIST:
                result = "upload_black_list";
                break;
            // Unknown URIs and the grouped cloud-media query code report null instead of throwing.
            default:
                result = null;
        }
        return result;
    }

    /**
     * Uses SQLite REPLACE, so a row that collides on a unique or primary key replaces the existing
     * row instead of failing.
     */
    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        // The parent check runs through this provider's own query, so it resolves the nodes URI
        // the same way any client query does.
        if (mUriMatcher.match(uri) == AlbumMediaUriMatcher.AMAZON_EDGES) {
            final String parentNodeId = values.getAsString("parent_node_id");
            final String parentNodeSelection = "node_id=?";
            final String[] parentNodeSelectionArgs = {parentNodeId};
            // An edge is only stored when its parent node exists
            try (Cursor parentNode = query(
                    AmazonDriveContract.Nodes.getContentUri(mContext),
                    null,
                    parentNodeSelection,
                    parentNodeSelectionArgs,
                    null)) {
                if (parentNode == null || !parentNode.moveToFirst()) {
                    // A missing parent is not an error: nothing is written, no notification is
                    // sent, and the caller gets back its own URI instead of a row URI.
                    return uri;
                }
            }
        }

        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // allowView is false, so inserting through a view code such as cloud_medias throws
        // IllegalArgumentException.
        final String table = getTable(uri, false);
        final long rowId = database.replace(table, null, values);
        // SQLiteDatabase.replace returns -1 on failure instead of throwing; this turns that case
        // into an SQLException.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Only quota inserts get the row id appended; for example rowId 7 on .../quota gives
        // .../quota/7, while other URIs come back unchanged.
        final Uri newUri = createUriWithAppendedId(uri, rowId);
        notifyChange(newUri, values);
        return newUri;
    }

    /**
     * The item condition comes from the URI, so deleting nodes/abc removes only rows whose node_id
     * is abc, further narrowed by any caller selection.
     */
    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        final String table = getTable(uri, false);
        final String whereClause = getSelection(uri, selection);
        final String[] args = getSelectionArgs(uri, selectionArgs);
        final int deletedRows = database.delete(table, whereClause, args);
        // Notifies even when no row was deleted.
        mContentResolver.notifyChange(uri, null, false);
        return deletedRows;
    }

    /**
     * Runs a plain UPDATE; when nothing matched and the URI carries insert_if_not_exists=true, it
     * falls back to insert with the same values.
     */
    @Override
    public int update(@NonNull final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {

        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        final String table = getTable(uri, false);
        final String whereClause = getSelection(uri, selection);
        final String[] args = getSelectionArgs(uri, selectionArgs);
        int updatedRows = database.update(table, values, whereClause, args);

        // The parameter must equal the lowercase string "true". The fallback insert writes only
        // the given values and adds no id from an item URI, so the values must carry the key. The
        // count becomes 1 without checking what insert did.
        if (updatedRows <= 0
                && Boolean.TRUE.toString().equals(uri.getQueryParameter(PARAM_INSERT_IF_NOT_EXISTS))) {
            insert(uri, values);
            updatedRows = 1;
        }

        // Only a non-zero count notifies; after a fallback insert, which has already notified
        // once, observers get a second change.
        if (updatedRows > 0) {
            notifyChange(uri, values);
        }
        return updatedRows;
    }

    /**
     * If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * the whole batch, though notifications sent by operations that already ran have gone out.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(
            @NonNull final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Flatten multiple transactions into one larger transaction
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes every value set with REPLACE inside one transaction and sends one notification
     * afterwards; unlike insert, it skips the parent-node check for edges.
     */
    @Override
    public int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] valuesArray) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final String table = getTable(uri, false);
            for (ContentValues values : valuesArray) {
                // The result of replace is not checked; the method returns the number of value
                // sets given, for example 3 for a three-element array, or 0 for an empty one,
                // which still notifies.
                db.replace(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        mContentResolver.notifyChange(uri, null, false);
        return valuesArray.length;
    }

    /**
     * Get the database helper of this provider.
     *
     * @return The database helper used by the content provider
     */
    public AlbumMediaDatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * Only "scan" is handled here, with a new AlbumMediaScanMethod for each call; other method
     * names go to the framework default.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull final String method, @Nullable final String arg, @Nullable final Bundle extras) {
        final Bundle result;
        switch (method) {
            case "scan":
                result = new AlbumMediaScanMethod(this, mUriMatcher).run(arg, extras);
                break;
            default:
                result = super.call(method, arg, extras);
        }
        return result;
    }

    /**
     * Runs the UNION SQL without bind arguments; CloudMediasSqlHelper throws
     * IllegalArgumentException for a null projection and places sortOrder after ORDER BY as given.
     */
    private Cursor getCloudMedias(final SQLiteDatabase db,
                                  final String[] projection,
                                  final String sortOrder,
                                  final CancellationSignal cancellationSignal) {
        final String sql = CloudMediasSqlHelper.getSqlForSelectAllContentsWithCover(projection, sortOrder);
        return db.rawQuery(sql, null, cancellationSignal);
    }

    private Cursor getQuery(final SQLiteDatabase db,
                            final Uri uri,
                            final String[] projection,
                            final String selection,
                            final String[] selectionArgs,
                            final String sortOrder,
                            final CancellationSignal cancellationSignal) {
        // No DISTINCT, GROUP BY, HAVING or LIMIT is applied; allowView is true here, so the
        // cloud_medias and media_files views are readable.
        return db.query(false,
                getTable(uri, true),
                projection,
                getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs),
                null,
                null,
                sortOrder,
                null,
                cancellationSignal);
    }

    @NonNull
    private Uri createUriWithAppendedId(final Uri contentURI,
                                        final long id) {
        Uri newUri = contentURI;
        switch (mUriMatcher.match(contentURI)) {
            case AlbumMediaUriMatcher.UPLOAD_QUOTAS:
                newUri = ContentUris.withAppendedId(contentURI, id);
                break;
            default:
        }
        return newUri;
    }

    /**
     * Insert and update notify through here, while delete and bulkInsert notify the plain URI
     * directly.
     */
    private void notifyChange(@NonNull final Uri uri, final ContentValues values) {
        // For upload_status, writing a status of X notifies .../upload_status?status=X; every
        // other code notifies the URI unchanged.
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.UPLOAD_STATUS:
                // Append the new status so observers can tell which state was written.
                mContentResolver.notifyChange(
                        uri.buildUpon().appendQueryParameter("status",
                                values.getAsString("status")).build(), null, false);
                break;
            default:
                mContentResolver.notifyChange(uri, null, false);
        }
    }

    /**
     * A collection code and its item code share one table, and the item condition comes from
     * getSelection. With allowView false, as on every write path, view codes and unknown URIs
     * throw IllegalArgumentException; with true they fall through to getView.
     */
    private String getTable(@NonNull final Uri uri, final boolean allowView) {
        final String table;
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.AMAZON_NODES:
            case AlbumMediaUriMatcher.AMAZON_NODE:
            case AlbumMediaUriMatcher.AMAZON_ROOT:
            case AlbumMediaUriMatcher.AMAZON_NODE_CHILDREN:
                table = "nodes";
                break;
            case AlbumMediaUriMatcher.AMAZON_PROPS:
            case AlbumMediaUriMatcher.AMAZON_PROP:
                table = "props";
                break;
            case AlbumMediaUriMatcher.AMAZON_LABELS:
                table = "labels";
                break;
            case AlbumMediaUriMatcher.AMAZON_EDGES:
                table = "edges";
                break;
            case AlbumMediaUriMatcher.AMAZON_PREFS:
            case AlbumMediaUriMatcher.AMAZON_PREF:
                table = "prefs";
                break;
            case AlbumMediaUriMatcher.LOCAL_MEDIAS:
                table = "local_medias";
                break;
            case AlbumMediaUriMatcher.MEDIA_STATUS:
                table = "media_status";
                break;
            case AlbumMediaUriMatcher.UPLOAD_STATUS:
                table = "upload_status";
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUEUE:
                table = "upload_queue";
                break;
            case AlbumMediaUriMatcher.UPLOAD_BLACK_LIST:
                table = "upload_black_list";
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUOTAS:
            case AlbumMediaUriMatcher.UPLOAD_QUOTA:
                table = "quota";
                break;
            default:
                if (allowView) {
                    table = getView(uri);
                } else {
                    throw new IllegalArgumentException("Can not resolve this uri: " + uri);
                }
        }
        return table;
    }

    /**
     * Only the two cloud media codes and media_files resolve to views; the grouped cloud query
     * code is not listed, so it throws here.
     */
    private String getView(@NonNull final Uri uri) {
        final String view;
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.CLOUD_MEDIAS:
            case AlbumMediaUriMatcher.CLOUD_MEDIA:
                view = "cloud_medias";
                break;
            case AlbumMediaUriMatcher.MEDIA_FILES:
                view = "media_files";
                break;
            default:
                throw new IllegalArgumentException("Can not resolve this uri: " + uri);
        }
        return view;
    }

    /**
     * Must stay in step with getSelection: each code that adds a ? condition there appends exactly
     * one argument here, after the caller's arguments. For example nodes/abc with selection x=?
     * and args {v} gives (x=?) AND (node_id=?) bound to {v, abc}.
     */
    private String[] getSelectionArgs(final Uri uri,
            final String[] selectionArgs) {
        final String[] args;
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.AMAZON_NODE:
                args = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getPathSegments().get(1)});
                break;
            case AlbumMediaUriMatcher.AMAZON_PROP:
                args = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getPathSegments().get(1)});
                break;
            case AlbumMediaUriMatcher.AMAZON_ROOT:
                // Binds "1" to is_root=? so only the row flagged as root matches.
                args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{"1"});
                break;
            case AlbumMediaUriMatcher.AMAZON_NODE_CHILDREN:
                // For nodes/abc/children, segment 1 is abc, which binds to parent_node_id in the
                // EXISTS subquery.
                final String nodeId = uri.getPathSegments().get(1);
                args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{nodeId});
                break;
            case AlbumMediaUriMatcher.CLOUD_MEDIA:
                args = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getPathSegments().get(1)});
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUOTA:
                args = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            case AlbumMediaUriMatcher.AMAZON_PREF:
                args = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            case AlbumMediaUriMatcher.AMAZON_NODES:
            case AlbumMediaUriMatcher.AMAZON_PROPS:
            case AlbumMediaUriMatcher.AMAZON_LABELS:
            case AlbumMediaUriMatcher.AMAZON_EDGES:
            case AlbumMediaUriMatcher.AMAZON_PREFS:
            case AlbumMediaUriMatcher.LOCAL_MEDIAS:
            case AlbumMediaUriMatcher.MEDIA_STATUS:
            case AlbumMediaUriMatcher.MEDIA_FILES:
            case AlbumMediaUriMatcher.CLOUD_MEDIAS:
            case AlbumMediaUriMatcher.UPLOAD_STATUS:
            case AlbumMediaUriMatcher.UPLOAD_QUEUE:
            case AlbumMediaUriMatcher.UPLOAD_BLACK_LIST:
            case AlbumMediaUriMatcher.UPLOAD_QUOTAS:
                args = selectionArgs;
                break;
            // Unknown codes, including the grouped cloud query code, throw
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Can not resolve this uri: " + uri);
        }
        return args;
    }

    /**
     * concatenateWhere returns (a) AND (b), or only the URI condition when the caller's selection
     * is empty, so a caller's filter is narrowed, never replaced.
     */
    private String getSelection(final Uri uri,
            final String selection) {
        final String condition;
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.AMAZON_NODE:
                condition = DatabaseUtils.concatenateWhere(selection, "node_id=?");
                break;
            case AlbumMediaUriMatcher.AMAZON_PROP:
                condition = DatabaseUtils.concatenateWhere(selection, "node_id=?");
                break;
            case AlbumMediaUriMatcher.AMAZON_ROOT:
                condition = DatabaseUtils.concatenateWhere(selection, "is_root=?");
                break;
            case AlbumMediaUriMatcher.AMAZON_NODE_CHILDREN:
                // Nodes which have an edge from the given parent node
                condition = DatabaseUtils.concatenateWhere(selection,
                        " EXISTS ( SELECT child_node_id FROM edges WHERE child_node_id=node_id"
                        + " AND parent_node_id=?)");
                break;
            case AlbumMediaUriMatcher.CLOUD_MEDIA:
                condition = DatabaseUtils.concatenateWhere(selection, "cloud_media_id"
                        + "=?");
                break;
            case AlbumMediaUriMatcher.UPLOAD_QUOTA:
                condition = DatabaseUtils.concatenateWhere(selection, "id"
                        + "=?");
                break;
            case AlbumMediaUriMatcher.AMAZON_PREF:
                condition = DatabaseUtils.concatenateWhere(selection, "name=?");
                break;
            case AlbumMediaUriMatcher.AMAZON_NODES:
            case AlbumMediaUriMatcher.AMAZON_PROPS:
            case AlbumMediaUriMatcher.AMAZON_LABELS:
            case AlbumMediaUriMatcher.AMAZON_EDGES:
            case AlbumMediaUriMatcher.AMAZON_PREFS:
            case AlbumMediaUriMatcher.LOCAL_MEDIAS:
            case AlbumMediaUriMatcher.MEDIA_STATUS:
            case AlbumMediaUriMatcher.MEDIA_FILES:
            case AlbumMediaUriMatcher.CLOUD_MEDIAS:
            case AlbumMediaUriMatcher.UPLOAD_STATUS:
            case AlbumMediaUriMatcher.UPLOAD_QUEUE:
            case AlbumMediaUriMatcher.UPLOAD_BLACK_LIST:
            case AlbumMediaUriMatcher.UPLOAD_QUOTAS:
                condition = selection;
                break;
            default:
                throw new IllegalArgumentException("Can not resolve this uri: " + uri);
        }
        return condition;
    }
}
