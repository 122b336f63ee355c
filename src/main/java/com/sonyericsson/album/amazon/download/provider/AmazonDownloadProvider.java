/*
 * Serves the transactions and downloads tables through content URIs, routing each call by its
 * UriMatcher code to a UriHandler that runs the SQL. Insert, update and delete each open a
 * DatabaseTransaction and let the handler report which URIs changed. They then mark success, and
 * endTransaction sends change notifications before ending the SQLite transaction. applyBatch and
 * bulkInsert wrap many writes in one outer batch transaction that periodically offers to yield the
 * database lock. Queries run on the readable database without any transaction.
 */
package com.sonyericsson.album.amazon.download.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provider for managing state and persistence of Amazon download transactions.
 */
public class AmazonDownloadProvider extends ContentProvider implements SQLiteTransactionListener {

    /**
     * Interface describing the tables used by this provider.
     */
    public interface Tables {

        /**
         * These names serve both as SQL table names in the database helper and as URI path
         * segments in the matcher.
         */
        public static final String TRANSACTIONS = "transactions";
        public static final String DOWNLOADS = "downloads";
    }

    private Context mContext;
    private AmazonDownloadDatabaseHelper mDatabaseHelper;
    /**
     * This placeholder holds no URIs, so every match returns NO_MATCH until initUriMatcher
     * replaces it with one built from the provider's authority.
     */
    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps matcher codes to handlers; a code with no entry, including NO_MATCH, gives null, and
     * the caller then throws IllegalStateException.
     */
    private SparseArray<UriHandler> mHandlers = new SparseArray<UriHandler>();

    /**
     * For each table, the base code selects the whole table and the base plus one selects a single
     * row by numeric id.
     */
    private static final int TRANSACTIONS = 100;
    private static final int TRANSACTIONS_ID = 101;

    private static final int DOWNLOADS = 200;
    private static final int DOWNLOADS_ID = 201;

    /**
     * applyBatch throws once this many operations are counted without a yield-allowed operation
     * resetting the count.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;
    /**
     * bulkInsert offers to yield after every this many inserts; for 120 rows, that is after the
     * 50th and the 100th.
     */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    /**
     * Milliseconds passed to yieldIfContendedSafely: if the lock was handed to another thread,
     * this thread waits this long before starting the new transaction.
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The framework's attachInfo runs onCreate, so the matcher is built afterwards, from the
        // authority declared in info rather than from AmazonDownloadContract.getAuthority.
        super.attachInfo(context, info);
        initUriMatcher(info);
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // This is the outer batch transaction. The insert, update and delete calls that each
        // operation makes on this provider open their own nested non-batch transactions, which
        // notify and end on their own while this one stays open.
        DatabaseTransaction txn = startTransaction(true);
        try {
            int yieldCount = 0;
            int opCount = 0;
            int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The current operation is counted before any reset, so 500 operations since the
                // start or since the last yield-allowed one make the batch fail. The exception
                // carries yieldCount, the number of yields that actually happened.
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many operations between yield points.",
                            yieldCount);
                }
                ContentProviderOperation operation = operations.get(i);
                // A yield commits the work so far and begins a new transaction, so the batch is
                // split only at operations marked as yield-allowed.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;

                    boolean yielded = false;
                    try {
                        yielded = yield(txn);
                    } catch (RuntimeException re) {
                        // Recorded so that finish skips endTransaction when the failed yield left
                        // this thread without the database lock.
                        txn.setYieldFailed();
                        throw re;
                    }

                    if (yielded) {
                        yieldCount++;
                    }
                }
                // Each result is stored before the next step so that later operations can refer
                // back to earlier results by index.
                results[i] = operation.apply(this, results, i);
            }
            txn.setSuccessful(true);
            return results;
        } finally {
            // This runs on success and on exception; without setSuccessful, ending the SQLite
            // transaction rolls back its changes.
            endTransaction(txn, true);
        }
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        DatabaseTransaction txn = startTransaction(true);
        try {
            // The returned count is values.length, including rows for which the handler returned
            // null.
            int numInserted = values.length;
            int opCount = 0;
            for (int i = 0; i < numInserted; i++) {
                // Inserts go straight to insertInTransaction, so no nested transaction is opened
                // and the URIs collect in this batch transaction, which notifies them once at the
                // end.
                Uri insertedUri = insertInTransaction(uri, values[i]);
                if (insertedUri != null) {
                    txn.setDirty(insertedUri);
                }
                if (++opCount >= BULK_INSERTS_PER_YIELD_POINT) {
                    try {
                        // The result is ignored; the call only gives waiting threads a turn at the
                        // lock.
                        yield(txn);
                    } catch (RuntimeException re) {
                        txn.setYieldFailed();
                        throw re;
                    }
                    opCount = 0;
                }
            }
            txn.setSuccessful(true);
            return numInserted;
        } finally {
            endTransaction(txn, true);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // A single call is not a batch, so passing false to setSuccessful and endTransaction acts
        // on it directly; insert and update follow the same pattern.
        DatabaseTransaction txn = startTransaction(false);

        int deletedRows = 0;
        try {
            List<Uri> deleted = deleteInTransaction(uri, selection, selectionArgs);
            if (deleted != null) {
                // The count is the number of URIs the handler reported, not a row count from
                // SQLite.
                deletedRows = deleted.size();
                if (deletedRows > 0) {
                    txn.setDirty(deleted);
                }
            }
            txn.setSuccessful(false);
        } finally {
            endTransaction(txn, false);
        }

        return deletedRows;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case TRANSACTIONS:
                return AmazonDownloadContract.Transactions.CONTENT_TYPE;
            case TRANSACTIONS_ID:
                return AmazonDownloadContract.Transactions.CONTENT_ITEM_TYPE;
            case DOWNLOADS:
                return AmazonDownloadContract.Downloads.CONTENT_TYPE;
            case DOWNLOADS_ID:
                return AmazonDownloadContract.Downloads.CONTENT_ITEM_TYPE;
            default:
                // Unmatched URIs are rejected, including a row path whose last segment is not
                // numeric.
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }
    }

    /**
     * Registers all UriHandlers in the given array, keyed by their UriMatcher codes.
     *
     * @param uriHandlers Map with entries of UriMatcher codes and their corresponding UriHandler.
     */
    protected void initUriHandlers(SparseArray<UriHandler> uriHandlers) {
        // Each table code and row code gets its own handler; mContext must already be set, which
        // onCreate does before calling this.
        uriHandlers.put(TRANSACTIONS, UriHandlerFactory.createHandler(mContext,
                UriHandlerFactory.HandlerType.TRANSACTIONS));
        uriHandlers.put(TRANSACTIONS_ID, UriHandlerFactory.createHandler(mContext,
                UriHandlerFactory.HandlerType.TRANSACTIONS_ID));
        uriHandlers.put(DOWNLOADS, UriHandlerFactory.createHandler(mContext,
                UriHandlerFactory.HandlerType.DOWNLOADS));
        uriHandlers.put(DOWNLOADS_ID, UriHandlerFactory.createHandler(mContext,
                UriHandlerFactory.HandlerType.DOWNLOADS_ID));
    }

    protected void initUriMatcher(ProviderInfo info) {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(info.authority, Tables.TRANSACTIONS, TRANSACTIONS);
        // The # wildcard matches only a numeric segment, so transactions/5 matches but
        // transactions/abc does not.
        mUriMatcher.addURI(info.authority, Tables.TRANSACTIONS + "/#", TRANSACTIONS_ID);
        mUriMatcher.addURI(info.authority, Tables.DOWNLOADS, DOWNLOADS);
        mUriMatcher.addURI(info.authority, Tables.DOWNLOADS + "/#", DOWNLOADS_ID);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        DatabaseTransaction txn = startTransaction(false);
        Uri insertedUri = null;
        try {
            insertedUri = insertInTransaction(uri, contentValues);
            if (insertedUri != null) {
                txn.setDirty(insertedUri);
            }
            txn.setSuccessful(false);
        } finally {
            endTransaction(txn, false);
        }

        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = AmazonDownloadDatabaseHelper.getInstance(mContext);

        initUriHandlers(mHandlers);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Reads use the readable database and open no DatabaseTransaction; a null cursor from the
        // handler is returned as it is.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        int operation = mUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(operation);

        if (handler == null) {
            throw new IllegalStateException("No handler for URI : " + uri);
        }

        Cursor results = handler.query(db, uri, projection, selection, selectionArgs, sortOrder);
        if (results != null) {
            // A change notified for this URI or for a path beneath it, such as downloads/5 under
            // downloads, reaches the cursor's observers.
            results.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return results;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        DatabaseTransaction txn = startTransaction(false);

        int modifiedCount = 0;
        try {
            List<Uri> modifiedUris = updateInTransaction(uri, contentValues, selection, selectionArgs);
            if (modifiedUris != null) {
                modifiedCount = modifiedUris.size();
                if (modifiedCount > 0) {
                    txn.setDirty(modifiedUris);
                }
            }
            txn.setSuccessful(false);
        } finally {
            endTransaction(txn, false);
        }

        return modifiedCount;
    }

    /**
     * These are listener callbacks from beginTransactionWithListener; startTransaction passes the
     * provider in, but it acts on none of them.
     */
    @Override
    public void onBegin() {
        // Ignore
    }

    @Override
    public void onCommit() {
        // Ignore
    }

    @Override
    public void onRollback() {
        // Ignore
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    private void endTransaction(DatabaseTransaction txn, boolean isBatch) {
        // A batch transaction is ended only by the batch caller, while a single transaction is
        // always ended. Notifications go out before finish because finish clears the dirty URI
        // set.
        if (txn != null && (!txn.isBatch() || isBatch)) {
            if (txn.isDirty()) {
                notifyChange(txn.getDirtyUris());
            }
            txn.finish(isBatch);
        }
    }

    private List<Uri> deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int operation = mUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(operation);

        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.delete(db, uri, selection, selectionArgs);
    }

    /**
     * Passing the provider as listener makes SQLite call onBegin, onCommit and onRollback on it.
     */
    private DatabaseTransaction startTransaction(boolean callerIsBatch) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        DatabaseTransaction txn = new DatabaseTransaction(callerIsBatch);
        txn.startTransactionForDb(db, this);

        return txn;
    }

    private List<Uri> updateInTransaction(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int operationId = mUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(operationId);

        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.update(db, uri, contentValues, selection, selectionArgs);
    }

    /**
     * This opens no transaction of its own, so bulkInsert and subclasses can insert inside a
     * transaction they already hold.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int operation = mUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(operation);

        if (handler == null) {
            throw new IllegalStateException("No handler for URI : " + uri);
        }

        return handler.insert(db, uri, values);
    }

    /**
     * A null or empty set sends nothing; the set is a LinkedHashSet, so each URI is notified once,
     * in the order it was first marked.
     */
    protected void notifyChange(Set<Uri> uris) {
        if (uris == null) {
            return;
        }

        if (uris.size() == 0) {
            return;
        }

        for (Uri uri : uris) {
            // A null observer means no observer is left out of the notification.
            mContext.getContentResolver().notifyChange(uri, null);
        }
    }

    protected boolean yield(DatabaseTransaction txn) {
        boolean yielded = false;
        SQLiteDatabase db = txn.getDatabase();
        if (db != null) {
            // This returns true only when another thread was waiting and the lock was handed over;
            // with no database set, nothing yields.
            yielded = db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
        }
        return yielded;
    }
}
