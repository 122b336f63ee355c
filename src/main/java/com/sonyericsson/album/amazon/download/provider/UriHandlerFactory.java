/*
 * Builds the content-provider handlers that run query, insert, update and delete against the
 * downloads and transactions SQLite tables. createHandler picks one of two implementations by
 * HandlerType: UriHandlerImpl works on a whole table, while IdHandlerImpl narrows each query and
 * update to the row whose id is the URI's last path segment. Both read through a
 * SQLiteQueryBuilder tied to a fixed projection map. Delete and update first query the matching
 * ids, then change rows one id at a time and return a content URI for each row actually changed.
 */
package com.sonyericsson.album.amazon.download.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class UriHandlerFactory {

    /**
     * Each projection map sends a column name to itself, so only the listed columns can be named
     * in a projection.
     */
    private static final Map<String, String> sDownloadsProjectionMap = new HashMap<>();
    private static final Map<String, String> sTransactionsProjectionMap;

    static {
        sDownloadsProjectionMap.put("_id", "_id");
        sDownloadsProjectionMap.put("transaction_id", "transaction_id");
        sDownloadsProjectionMap.put("node_id", "node_id");
        sDownloadsProjectionMap.put("download_status", "download_status");
        sDownloadsProjectionMap.put("file_size", "file_size");

        sTransactionsProjectionMap = new HashMap<>();
        sTransactionsProjectionMap.put("_id", "_id");
        sTransactionsProjectionMap.put("status", "status");
    }

    private UriHandlerFactory() {
    }

    /**
     * Every handler takes its table's content URI from the context, and the _ID variants match on
     * the _id column. A null type fails in the switch with a NullPointerException before reaching
     * the default branch.
     */
    static UriHandler createHandler(Context context, HandlerType type) {
        switch (type) {
            case DOWNLOADS:
                return new UriHandlerImpl(AmazonDownloadContract.Downloads.getContentUri(context),
                        "downloads", sDownloadsProjectionMap);
            case DOWNLOADS_ID:
                return new IdHandlerImpl(AmazonDownloadContract.Downloads.getContentUri(context),
                        "downloads", sDownloadsProjectionMap, "_id");
            case TRANSACTIONS:
                return new UriHandlerImpl(AmazonDownloadContract.Transactions.getContentUri(context),
                        "transactions", sTransactionsProjectionMap);
            case TRANSACTIONS_ID:
                return new IdHandlerImpl(AmazonDownloadContract.Transactions.getContentUri(context),
                        "transactions", sTransactionsProjectionMap, "_id");
            default:
                throw new IllegalArgumentException("Handler type must be set.");
        }
    }

    enum HandlerType {
        DOWNLOADS, DOWNLOADS_ID, TRANSACTIONS, TRANSACTIONS_ID,
    }

    /**
     * Projection used by delete to read only the ids of matching rows; _ID is that column's index
     * in the cursor.
     */
    private interface DeleteQuery {
        String[] COLUMNS = {
            BaseColumns._ID,
        };

        int _ID = 0;
    }

    /**
     * The same single-column projection for update, read at index _ID.
     */
    private interface UpdateQuery {
        String[] COLUMNS = {
            BaseColumns._ID,
        };

        int _ID = 0;
    }

    /**
     * Handler for a single-row URI: the row id comes from the URI's last path segment and is
     * compared with the column named by mSelectionId.
     */
    static class IdHandlerImpl extends UriHandlerImpl {

        private final String mSelectionId;

        public IdHandlerImpl(Uri uri, String table, Map<String, String> projectionMap, String selectionId) {
            super(uri, table, projectionMap);
            mSelectionId = selectionId;
        }

        /**
         * Returns a new array with arg in front of the caller's arguments, because the builder
         * places the appended WHERE clause before the caller's selection, so its ? must bind
         * first. For example, args {"3"} and a URI ending in 42 give {"42", "3"}; null args give
         * {"42"}.
         */
        private String[]  insertSelectionArg(String[] selectionArgs, String arg) {
            final String[] newArgs;

            if (selectionArgs == null) {
                newArgs = new String[] {
                    arg
                };
            } else {
                newArgs = new String[selectionArgs.length + 1];
                newArgs[0] = arg;

                System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
            }

            return newArgs;
        }

        @Override
        public Cursor query(SQLiteDatabase database, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            final SQLiteQueryBuilder query = new SQLiteQueryBuilder();

            setTablesProjectionMap(query);

            // Insert the Id selection
            final String[] args = insertSelectionArg(selectionArgs, uri.getLastPathSegment());

            // The builder ANDs this id clause with any caller selection, and the inherited helper
            // then runs it with the merged arguments.
            query.appendWhere(mSelectionId + "=?");
            return super.query(query, database, projection, selection, args, sortOrder);
        }

        @Override
        public List<Uri> update(SQLiteDatabase database, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            final SQLiteQueryBuilder query = new SQLiteQueryBuilder();

            setTablesProjectionMap(query);

            // Insert the Id selection
            final String[] args = insertSelectionArg(selectionArgs, uri.getLastPathSegment());

            // The id-restricted builder is handed to the base update, which uses it to pick the
            // rows to change.
            query.appendWhere(mSelectionId + "=?");
            return super.update(query, database, uri, values, selection, args);
        }
    }

    /**
     * Whole-table handler; a subclass changes which rows match by overriding query and update and
     * preparing the builder before calling the protected helpers.
     */
    static class UriHandlerImpl implements UriHandler {

        /**
         * Scratch values reused by insert and update: cleared and refilled on each call, so they
         * hold only the latest call's data.
         */
        protected final ContentValues mValues = new ContentValues();
        private Uri mUri;
        private String mTable;
        private Map<String, String> mProjectionMap;

        public UriHandlerImpl(Uri uri, String table, Map<String, String> projectionMap) {
            mUri = uri;
            mTable = table;
            mProjectionMap = projectionMap;
        }

        @Override
        public List<Uri> delete(SQLiteDatabase database, Uri uri, String selection, String[] selectionArgs) {
            final List<Uri> results = new ArrayList<>();

            // Calls the overridable query, so in IdHandlerImpl the id restriction also decides
            // which rows are deleted.
            final Cursor cursor = query(
                    database,
                    uri,
                    DeleteQuery.COLUMNS,
                    selection,
                    selectionArgs,
                    null);

            if (cursor == null) {
                return results;
            }

            try {
                int count = 0;

                // Each matching id is deleted on its own, by _id.
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(DeleteQuery._ID);
                    final int updated = database.delete(mTable, "_id=?", new String[] {
                        String.valueOf(id),
                    });

                    count += updated;
                    // True exactly when updated is positive, so a URI is added only for rows this
                    // delete removed; for example count 2 and updated 1 give 3 > 2.
                    if (count > (count - updated)) {
                        // Result URIs are built on the handler's own content URI, not on the
                        // request URI.
                        results.add(ContentUris.withAppendedId(mUri, id));
                    }
                }
            } finally {
                cursor.close();
            }

            return results;
        }

        @Override
        public Uri insert(SQLiteDatabase database, Uri uri, ContentValues values) {
            mValues.clear();
            mValues.putAll(values);

            // SQLiteDatabase.insert returns -1 on failure, which becomes a null result here.
            final long rowId = database.insert(mTable, null, mValues);
            if (rowId < 0) {
                return null;
            }

            // Unlike delete and update, the row URI here is built on the request URI.
            return ContentUris.withAppendedId(uri, rowId);
        }

        @Override
        public Cursor query(SQLiteDatabase database, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            final SQLiteQueryBuilder query = new SQLiteQueryBuilder();

            setTablesProjectionMap(query);

            return query(query, database, projection, selection, selectionArgs, sortOrder);
        }

        protected Cursor query(SQLiteQueryBuilder query, SQLiteDatabase database, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            return query.query(database, projection, selection, selectionArgs, null, null, sortOrder, null);
        }

        /**
         * Must run on each new builder before querying: it sets the table, the column map and
         * strict mode.
         */
        protected void setTablesProjectionMap(SQLiteQueryBuilder query) {
            query.setTables(mTable);
            query.setProjectionMap(mProjectionMap);
            query.setStrict(true);
        }

        @Override
        public List<Uri> update(SQLiteDatabase database, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            setTablesProjectionMap(query);
            return update(query, database, uri, values, selection, selectionArgs);
        }

        protected List<Uri> update(SQLiteQueryBuilder query, SQLiteDatabase database, Uri uri,
                ContentValues values, String selection, String[] selectionArgs) {
            final List<Uri> results = new ArrayList<>();

            mValues.clear();
            mValues.putAll(values);
            // Dropping _ID keeps an update from rewriting the primary key of the rows it targets.
            mValues.remove(BaseColumns._ID);

            // The passed builder decides which ids are visited, so an IdHandlerImpl builder limits
            // this to one row.
            final Cursor cursor = query.query(
                    database,
                    UpdateQuery.COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);

            if (cursor == null) {
                return results;
            }

            try {
                int count = 0;

                // With empty values the loop still walks the cursor but writes nothing, and the
                // result list stays empty.
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(UpdateQuery._ID);

                    // Only update when there is something to write
                    if (mValues.size() > 0) {
                        final int c = database.update(
                                mTable,
                                mValues,
                                BaseColumns._ID + " =?",
                                new String[] {
                                    String.valueOf(id),
                                });

                        count += c;
                        // Holds only when c is positive, so ids whose row did not change get no
                        // URI.
                        if (count > (count - c)) {
                            results.add(ContentUris.withAppendedId(mUri, id));
                        }
                    }
                }
            } finally {
                cursor.close();
            }

            return results;
        }
    }

}
