/*
 * Builds UriHandler objects that run provider queries, inserts, updates and deletes on the
 * "downloads" and "transactions" tables. createHandler picks, for each HandlerType, either
 * UriHandlerImpl, which acts on the table as a whole, or IdHandlerImpl, which narrows query and
 * update to the row whose id is the last segment of the request URI. Both kinds share the static
 * projection maps. Update and delete first look up the matching row ids and then change rows one
 * id at a time, so they can return a URI for each row that was actually changed.
 */
package com.sonyericsson.album.online.downloader.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.online.downloader.provider.DownloadContract.Downloads;
import com.sonyericsson.album.online.downloader.provider.DownloadContract.Transactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory to create {@link UriHandler}s for generic API operations.
 */
/* package */ final class UriHandlerFactory {
    /**
     * Column maps handed to SQLiteQueryBuilder; a requested column with no key here makes the
     * builder reject the query instead of passing the name to SQL.
     */
    private static final Map<String, String> sDownloadsProjectionMap;
    private static final Map<String, String> sTransactionsProjectionMap;
    static {
        // Each key maps to itself, so allowed columns are returned under their own names and the
        // map serves only as an allow-list.
        sDownloadsProjectionMap = new HashMap<>();
        sDownloadsProjectionMap.put(Downloads._ID,
                Downloads._ID);
        sDownloadsProjectionMap.put(Downloads.TRANSACTION_ID,
                Downloads.TRANSACTION_ID);
        sDownloadsProjectionMap.put(Downloads.DOWNLOAD_ID,
                Downloads.DOWNLOAD_ID);
        sDownloadsProjectionMap.put(Downloads.DownloadRequest.DOWNLOAD_URI,
                Downloads.DownloadRequest.DOWNLOAD_URI);
        sDownloadsProjectionMap.put(Downloads.DownloadRequest.TITLE,
                Downloads.DownloadRequest.TITLE);
        sDownloadsProjectionMap.put(Downloads.DownloadRequest.MIME_TYPE,
                Downloads.DownloadRequest.MIME_TYPE);
        sDownloadsProjectionMap.put(Downloads.DownloadRequest.FILE_NAME,
                Downloads.DownloadRequest.FILE_NAME);
        sDownloadsProjectionMap.put(Downloads.DownloadRequest.DESCRIPTION,
                Downloads.DownloadRequest.DESCRIPTION);
        sDownloadsProjectionMap.put(Downloads.ContentMetadata.RATING,
                Downloads.ContentMetadata.RATING);
        sDownloadsProjectionMap.put(Downloads.ContentMetadata.ORIENTATION,
                Downloads.ContentMetadata.ORIENTATION);
        sDownloadsProjectionMap.put(Downloads.ContentMetadata.DATE_TAKEN,
                Downloads.ContentMetadata.DATE_TAKEN);
        sDownloadsProjectionMap.put(Downloads.ContentMetadata.FILE_HASH,
                Downloads.ContentMetadata.FILE_HASH);
        sDownloadsProjectionMap.put(Downloads.ContentMetadata.FILE_SIZE,
                Downloads.ContentMetadata.FILE_SIZE);
        sDownloadsProjectionMap.put(Downloads.DOWNLOAD_STATUS,
                Downloads.DOWNLOAD_STATUS);
        sDownloadsProjectionMap.put(Downloads.TRANSFER_STATUS,
                Downloads.TRANSFER_STATUS);
        sDownloadsProjectionMap.put(Downloads.RETRY_COUNT,
                Downloads.RETRY_COUNT);
    }

    static {
        // Same identity allow-list for the transactions table; any Downloads-only column requested
        // on a transactions URI is rejected.
        sTransactionsProjectionMap = new HashMap<>();
        sTransactionsProjectionMap.put(Transactions._ID,
                Transactions._ID);
        sTransactionsProjectionMap.put(Transactions.STATUS,
                Transactions.STATUS);
        sTransactionsProjectionMap.put(Transactions.DESTINATION_PATH,
                Transactions.DESTINATION_PATH);
    }

    /**
     * Handler types supported by the {@link UriHandlerFactory}.
     *
     * @see UriHandlerFactory#createHandler(HandlerType)
     */
    /* package */ enum HandlerType {
        /**
         * Handles request for {@link DownloadContract.Downloads#CONTENT_URI} provider URI.
         */
        DOWNLOADS,

        /**
         * Handles request for {@link DownloadContract.Downloads#CONTENT_URI} provider URI
         * that includes the download identifier.
         */
        DOWNLOADS_ID,

        /**
         * Handles request for {@link DownloadContract.Transactions#CONTENT_URI} provider URI.
         */
        TRANSACTIONS,

        /**
         * Handles request for {@link DownloadContract.Transactions#CONTENT_URI} provider URI
         * that includes the transaction identifier.
         */
        TRANSACTIONS_ID,
    }

    private UriHandlerFactory() {
    }

    /**
     * Creates a {@code UriHandler} of specified type.
     *
     * @param handlerType Type of handler capabilities required.
     * @return The created handler.
     */
    static UriHandler createHandler(HandlerType handlerType) {
        final UriHandler handler;
        // A null handlerType throws NullPointerException at the switch, before reaching the
        // default branch.
        switch (handlerType) {
            case DOWNLOADS:
                handler = new UriHandlerImpl(Downloads.CONTENT_URI, "downloads",
                        sDownloadsProjectionMap);
                break;
            case DOWNLOADS_ID:
                handler = new IdHandlerImpl(Downloads.CONTENT_URI, "downloads",
                        sDownloadsProjectionMap, Downloads._ID);
                break;
            case TRANSACTIONS:
                handler = new UriHandlerImpl(Transactions.CONTENT_URI,
                        "transactions", sTransactionsProjectionMap);
                break;
            case TRANSACTIONS_ID:
                handler = new IdHandlerImpl(Transactions.CONTENT_URI,
                        "transactions", sTransactionsProjectionMap,
                        Transactions._ID);
                break;
            default:
                // Only reachable if HandlerType gains a constant that has no case here.
                throw new IllegalArgumentException("Handler type must be set.");
        }
        return handler;
    }

    static class UriHandlerImpl implements UriHandler {
        private Uri mUri;
        private String mTable;
        private Map<String, String> mProjectionMap;
        /**
         * A single instance is cleared and refilled by each insert and update, so its contents
         * only hold for the length of one such call.
         */
        protected final ContentValues mValues = new ContentValues();

        public UriHandlerImpl(Uri uri, String table, Map<String, String> projectionMap) {
            mUri = uri;
            mTable = table;
            mProjectionMap = projectionMap;
        }

        /**
         * Every builder must pass through here before querying, so the table, the column
         * allow-list and strict mode are always applied together.
         */
        protected void setTablesProjectionMap(SQLiteQueryBuilder queryBuilder) {
            queryBuilder.setTables(mTable);
            queryBuilder.setProjectionMap(mProjectionMap);
            // Strict mode makes the builder check the caller's selection on its own, so it cannot
            // break out of a where clause added by IdHandlerImpl.
            queryBuilder.setStrict(true);
        }

        @Override
        public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            setTablesProjectionMap(queryBuilder);
            // Calls the protected overload, which IdHandlerImpl also reuses after adding its id
            // condition to the builder.
            return query(queryBuilder, db, projection, selection, selectionArgs, sortOrder);
        }

        protected Cursor query(SQLiteQueryBuilder queryBuilder, SQLiteDatabase db,
                String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return queryBuilder.query(db, projection, selection, selectionArgs, null /* groupBy */,
                    null /* having */, sortOrder, null /* limit */);
        }

        @Override
        public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
            mValues.clear();
            mValues.putAll(values);
            // The table does not depend on the URI; SQLiteDatabase.insert returns -1 on error,
            // which is mapped to a null result below.
            long rowId = db.insert(mTable, null /* nullColumnHack */, mValues);
            return (rowId >= 0 ? ContentUris.withAppendedId(uri, rowId) : null);
        }

        @Override
        public List<Uri> delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
            final List<Uri> deleted = new ArrayList<>();
            // Calls the overridable query, so on an IdHandlerImpl the lookup is already limited to
            // the id in the URI, and deletion then only touches those rows.
            Cursor local = query(db, uri, DeleteQuery.COLUMNS, selection, selectionArgs, null);
            if (local != null) {
                int deleteCount = 0;
                int afterDeleteCount = 0;
                try {
                    while (local.moveToNext()) {
                        long id = local.getLong(DeleteQuery._ID);
                        // Rows are deleted one id at a time, so each deleted row can be matched to
                        // its own URI.
                        deleteCount += db.delete(mTable, BaseColumns._ID + "=?", new String[] {
                                String.valueOf(id)
                        });
                        // deleteCount is the running total and afterDeleteCount its value before
                        // this row; for ids 5 and 7, where only 5 still exists, the totals go 1
                        // then 1, so only .../5 is added.
                        if (deleteCount > afterDeleteCount) {
                            // The result URI is built from the handler's base content URI, not
                            // from the request URI, so an id URI still yields base/id.
                            deleted.add(ContentUris.withAppendedId(mUri, id));
                        }
                        afterDeleteCount = deleteCount;
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a delete throws part way
                    // through.
                    local.close();
                }
            }
            return deleted;
        }

        @Override
        public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values,
                String selection, String[] selectionArgs) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            setTablesProjectionMap(queryBuilder);
            return update(queryBuilder, db, uri, values, selection, selectionArgs);
        }

        protected List<Uri> update(SQLiteQueryBuilder queryBuilder, SQLiteDatabase db, Uri uri,
                ContentValues values, String selection, String[] selectionArgs) {
            final List<Uri> updates = new ArrayList<>();
            // Prevent the values from containing the uri key field.
            mValues.clear();
            mValues.putAll(values);
            // Dropping _id keeps an update from changing row keys; the ids read below are used to
            // find the rows, so they must stay as they are.
            mValues.remove(BaseColumns._ID);

            // Uses the builder as prepared by the caller, so any id condition added by
            // IdHandlerImpl narrows which rows are updated.
            Cursor local = queryBuilder.query(db, UpdateQuery.COLUMNS, selection,
                    selectionArgs, null /* groupBy */, null /* having */, null /* sortOrder */,
                    null /* limit */);
            if (local != null) {
                int updateCount = 0;
                int afterUpdateCount = 0;
                try {
                    while (local.moveToNext()) {
                        long id = local.getLong(UpdateQuery._ID);
                        // When the values held only _id, or were empty, nothing is written and an
                        // empty list is returned even though rows matched.
                        if (mValues.size() > 0) {
                            updateCount += db.update(mTable, mValues,
                                    BaseColumns._ID + " =?", new String[]{String.valueOf(id)});
                            // Same running-total check as in delete: a row whose update returns 0
                            // adds no URI to the result.
                            if (updateCount > afterUpdateCount) {
                                updates.add(ContentUris.withAppendedId(mUri, id));
                            }
                            afterUpdateCount = updateCount;
                        }
                    }
                } finally {
                    local.close();
                }
            }
            return updates;
        }
    }

    /**
     * Adds a "<id column> = <last path segment>" condition to query and update; insert and delete
     * come from the base class unchanged, and delete picks up the condition through the overridden
     * query.
     */
    static class IdHandlerImpl extends UriHandlerImpl {
        private final String mSelectionId;

        public IdHandlerImpl(Uri uri, String table, Map<String, String> projectionMap,
                String selectionId) {
            super(uri, table, projectionMap);
            mSelectionId = selectionId;
        }

        @Override
        public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            setTablesProjectionMap(queryBuilder);
            // For a URI ending in "/12" this gives "12", which is bound as an argument rather than
            // joined into the SQL text.
            String id = uri.getLastPathSegment();
            // The id goes first because the builder places the appended where clause before the
            // caller's selection: selection "title=?" with args ["x"] becomes "(_id=?) AND
            // (title=?)" with ["12", "x"].
            String[] args = insertSelectionArg(selectionArgs, id);
            queryBuilder.appendWhere(mSelectionId + "=?");
            return super.query(queryBuilder, db, projection, selection, args, sortOrder);
        }

        @Override
        public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            setTablesProjectionMap(queryBuilder);
            String id = uri.getLastPathSegment();
            String[] args = insertSelectionArg(selectionArgs, id);
            queryBuilder.appendWhere(mSelectionId + "=?");
            // Passes the request URI on, though the returned URIs are built from the handler's
            // base URI and each updated row id.
            return super.update(queryBuilder, db, uri, values, selection, args);
        }

        /**
         * Inserts the value at the beginning of the selection arguments.
         */
        private String[] insertSelectionArg(String[] selectionArgs, String arg) {
            // A null selectionArgs yields just the id, so the builder still has an argument for
            // its single placeholder.
            if (selectionArgs == null) {
                return new String[] {
                        arg
                };
            }
            String[] newSelectionArgs = new String[selectionArgs.length + 1];
            newSelectionArgs[0] = arg;
            // Shifts the caller's arguments up by one so each still lines up with its placeholder
            // after the id.
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }

    private interface UpdateQuery {
        /**
         * The projection columns required to perform the data query.
         */
        String[] COLUMNS = {
                BaseColumns._ID
        };

        /**
         * Column index of _id in COLUMNS, read with getLong in update.
         */
        int _ID = 0;
    }

    private interface DeleteQuery {
        /**
         * The projection columns required to perform the data query.
         */
        String[] COLUMNS = {
                BaseColumns._ID
        };

        /**
         * Column index of _id in COLUMNS, read with getLong in delete.
         */
        int _ID = 0;
    }
}
