/*
 * Exposes the transactions and downloads tables as content URIs and routes each call by its
 * UriMatcher code to a UriHandler that runs the SQL. Reads go straight to the readable database.
 * Each write goes through a DatabaseTransaction, opened by startTransaction and closed by
 * endTransaction, which sends change notifications for the URIs the write marked dirty before
 * finishing. Single insert, update and delete calls open a non-batch transaction. bulkInsert and
 * applyBatch hold one batch transaction across all their items and yield it from time to time so
 * other threads can reach the database. Handlers are registered in onCreate.
 */
package com.sonyericsson.album.online.downloader.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provider for accessing the download metadata of the downloader.
 *
 * ALL QUERIES, INSERTS, UPDATES AND DELETES SHOULD BE CENTRALIZED TO THE POINTS AT WHICH THEY EXECUTE ON THE DATABASE.
 * It should not be possible to call SQL execution functions for INSERT, UPDATE, QUERY, OR DELETE on the database object
 * anywhere else but in trivial overrides of {@link ContentProvider} functions, or in methods directly handling such an
 * override.
 */
public class AlbumDownloadProvider extends ContentProvider implements
        SQLiteTransactionListener {

    /**
     * Shared by every instance and filled once in the static block. match returns NO_MATCH (-1)
     * for any URI not registered, and that code has no handler entry.
     */
    protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The delay in milliseconds passed to yieldIfContendedSafely: after it actually gives up the
     * lock, the thread sleeps this long before reopening the transaction.
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    /**
     * Limit for the number of operations between yield points in applyBatch.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    /**
     * bulkInsert yields after every 50 inserts, so 120 value sets give yield attempts after the
     * 50th and the 100th insert.
     */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    /**
     * Match codes double as keys into mHandlers; the hundreds digit separates the tables, and a
     * trailing 1 marks the single-row "#" form.
     */
    private static final int TRANSACTIONS = 100;

    private static final int TRANSACTIONS_ID = 101;

    private static final int DOWNLOADS = 200;

    private static final int DOWNLOADS_ID = 201;

    // Content provider interface handlers for each URI as per the MIME types.
    private SparseArray<UriHandler> mHandlers = new SparseArray<>();

    private Context mContext;
    private AlbumDownloadDatabaseHelper mDatabaseHelper;

    /**
     * Registers the URIs served by this provider.
     */
    static {
        // "#" matches one numeric path segment, so .../downloads/5 maps to DOWNLOADS_ID, while
        // .../downloads/abc matches nothing.
        sUriMatcher.addURI(DownloadContract.AUTHORITY, "transactions", TRANSACTIONS);
        sUriMatcher.addURI(DownloadContract.AUTHORITY, "transactions/#", TRANSACTIONS_ID);
        sUriMatcher.addURI(DownloadContract.AUTHORITY, "downloads", DOWNLOADS);
        sUriMatcher.addURI(DownloadContract.AUTHORITY, "downloads/#", DOWNLOADS_ID);
    }

    /**
     * Lists the known SQL database tables.
     */
    public interface Tables {
        String TRANSACTIONS = "transactions"; // Data for each transaction.
        String DOWNLOADS = "downloads"; // Information on the metadata for each item to download.
    }

    @Override
    public boolean onCreate() {
        // The helper does not open the file here; SQLiteOpenHelper opens it on the first
        // getReadableDatabase or getWritableDatabase call.
        mContext = getContext();
        mDatabaseHelper = AlbumDownloadDatabaseHelper.getInstance(mContext);
        initUriHandlers(mHandlers);
        return true;
    }

    /**
     * Initialize uri handlers for particular MIME types.
     *
     * @param handlers array to store all the initialized handlers inside.
     */
    protected void initUriHandlers(SparseArray<UriHandler> handlers) {
        // Every code registered with sUriMatcher needs an entry here, or calls on that URI throw
        // IllegalStateException.
        handlers.put(TRANSACTIONS, UriHandlerFactory.createHandler(UriHandlerFactory.HandlerType.TRANSACTIONS));
        handlers.put(TRANSACTIONS_ID, UriHandlerFactory.createHandler(UriHandlerFactory.HandlerType.TRANSACTIONS_ID));
        handlers.put(DOWNLOADS, UriHandlerFactory.createHandler(UriHandlerFactory.HandlerType.DOWNLOADS));
        handlers.put(DOWNLOADS_ID, UriHandlerFactory.createHandler(UriHandlerFactory.HandlerType.DOWNLOADS_ID));
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Find handler for uri.
        final int match = sUriMatcher.match(uri);
        // A NO_MATCH code finds no handler, so an unknown URI fails with an exception instead of
        // returning null.
        final UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("No handler for URI : " + uri);
        }

        Cursor cursor = handler.query(db, uri, projection, selection, selectionArgs, sortOrder);

        // Set notification uri for cursor, so that consumers know when data changes.
        if (cursor != null) {
            ContentResolver resolver = mContext.getContentResolver();
            // The cursor watches the requested URI, so it is told of changes that endTransaction
            // reports for that URI or for URIs under it.
            cursor.setNotificationUri(resolver, uri);
        }

        return cursor;
    }

    /**
     * Start a new database transaction. Use {@link #endTransaction} to complete your transaction.
     *
     * @param callerIsBatch is true if the caller intends to have other transactions
     * @return {@link DatabaseTransaction} for the newly opened transaction
     */
    private DatabaseTransaction startTransaction(boolean callerIsBatch) {
        // Getting the writable database may create or upgrade the file through the helper before
        // the transaction begins.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final DatabaseTransaction transaction = new DatabaseTransaction(callerIsBatch);
        transaction.startTransactionForDb(db, this);
        return transaction;
    }

    private void endTransaction(DatabaseTransaction transaction, boolean callerIsBatch) {
        if (transaction == null) {
            return;
        }

        if (transaction.isBatch() && !callerIsBatch) {
            // If this transaction is a batch, and the caller is not, don't end the
            // transaction. It will be ended by the call from the batch caller.
            return;
        }

        if (transaction.isDirty()) {
            final Set<Uri> dirtyUris = transaction.getDirtyUris();
            notifyChange(dirtyUris); // Notify before finishing the transaction.
        }
        transaction.finish(callerIsBatch);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        String type;
        // The dir type covers whole-table URIs and the item type covers single-row "#" URIs,
        // following the Android cursor MIME convention. Unregistered URIs throw instead of
        // returning null.
        int match = sUriMatcher.match(uri);
        switch (match) {
            case TRANSACTIONS:
                type = "vnd.android.cursor.dir/vnd.sonyericsson.album.online.downloader.transaction";
                break;
            case TRANSACTIONS_ID:
                type = "vnd.android.cursor.item/vnd.sonyericsson.album.online.downloader.transaction";
                break;
            case DOWNLOADS:
                type = "vnd.android.cursor.dir/vnd.sonyericsson.album.online.downloader.download";
                break;
            case DOWNLOADS_ID:
                type = "vnd.android.cursor.item/vnd.sonyericsson.album.online.downloader.download";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only a non-null result URI is marked dirty, so an insert for which the handler returns
        // null sends no notification. If the handler throws, setSuccessful is skipped, but the
        // finally block still ends the transaction.
        DatabaseTransaction transaction = startTransaction(false);
        try {

            Uri result = insertInTransaction(uri, values);
            if (result != null) {
                transaction.setDirty(result);
            }
            transaction.setSuccessful(false);
            return result;

        } finally {
            endTransaction(transaction, false);
        }
    }

    /**
     * Runs inside whatever transaction the caller opened, so bulkInsert's rows all share its
     * single batch transaction.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Find handler for uri.
        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("No handler for URI : " + uri);
        }

        return handler.insert(db, uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;
        DatabaseTransaction transaction = startTransaction(false);
        try {
            List<Uri> dirtyUris = deleteInTransaction(uri, selection, selectionArgs);
            if (dirtyUris != null) {
                // The count returned is the number of URIs the handler reports as affected;
                // nothing is notified when that number is zero or the handler returns null.
                count = dirtyUris.size();
                if (count > 0) {
                    transaction.setDirty(dirtyUris);
                }
            }
            transaction.setSuccessful(false);
            return count;

        } finally {
            endTransaction(transaction, false);
        }
    }

    private List<Uri> deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Find handler for uri.
        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.delete(db, uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int updateCount = 0;

        DatabaseTransaction transaction = startTransaction(false);
        try {
            List<Uri> dirtyUris = updateInTransaction(uri, values, selection, selectionArgs);
            if (dirtyUris != null) {
                updateCount = dirtyUris.size();
                if (updateCount > 0) {
                    transaction.setDirty(dirtyUris);
                }
            }
            transaction.setSuccessful(false);
            return updateCount;

        } finally {
            endTransaction(transaction, false);
        }
    }

    private List<Uri> updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Find handler for uri.
        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.update(db, uri, values, selection, selectionArgs);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // Marked as a batch, so the whole loop shares one transaction, which the finally block
        // ends with callerIsBatch true.
        DatabaseTransaction transaction = startTransaction(true);

        try {
            int numValues = values.length;
            int bulkInsertPerYieldPoint = 0;
            for (int i = 0; i < numValues; i++) {
                Uri result = insertInTransaction(uri, values[i]);
                if (result != null) {
                    transaction.setDirty(result);
                }
                bulkInsertPerYieldPoint++;
                // The counter resets at each yield, so a yield is attempted every
                // BULK_INSERTS_PER_YIELD_POINT inserts, not just once.
                if (bulkInsertPerYieldPoint >= BULK_INSERTS_PER_YIELD_POINT) {
                    bulkInsertPerYieldPoint = 0;
                    try {
                        yield(transaction);
                    } catch (RuntimeException re) {
                        // A failed yield is flagged on the transaction before the exception is
                        // rethrown; the finally block still ends the transaction.
                        transaction.setYieldFailed();
                        throw re;
                    }
                }
            }

            transaction.setSuccessful(true);
            // Returns the number of value sets given, not the number of inserts that produced a
            // URI.
            return numValues;

        } finally {
            endTransaction(transaction, true);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // operationsPerYieldPoint counts operations since the last yield point. yieldsDetected
        // counts yields that actually released the lock, and it is reported in the exception if
        // the limit is hit.
        int operationsPerYieldPoint = 0;
        int yieldsDetected = 0;

        DatabaseTransaction transaction = startTransaction(true);

        try {
            int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The counter is raised and checked before the yield reset below. So a batch with
                // no yield points fails at its 500th operation (index 499), and at most 499
                // operations may follow a yield point before the next one.
                if (++operationsPerYieldPoint >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many operations between yield " +
                            "points.", yieldsDetected);
                }
                final ContentProviderOperation operation = operations.get(i);
                // The first operation's yield flag is ignored, since nothing has run yet that
                // could be yielded.
                if (i > 0 && operation.isYieldAllowed()) {
                    operationsPerYieldPoint = 0;
                    boolean yielded;
                    try {
                        yielded = yield(transaction);
                    } catch (RuntimeException e) {
                        transaction.setYieldFailed();
                        throw e;
                    }
                    if (yielded) {
                        yieldsDetected++;
                    }
                }
                // apply receives the results so far, so an operation can use back-references to
                // earlier results at indexes below i; its insert, update or delete re-enters this
                // provider.
                results[i] = operation.apply(this, results, i);
            }
            transaction.setSuccessful(true);
            return results;

        } finally {
            endTransaction(transaction, true);
        }
    }

    /**
     * Returns true only when another thread was waiting and the lock was actually given up; a null
     * database returns false without yielding. When a yield happens, the work done so far is
     * committed, so it is kept even if a later operation fails.
     */
    protected boolean yield(DatabaseTransaction transaction) {
        final SQLiteDatabase db = transaction.getDatabase();
        return db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
    }

    /**
     * The provider passes itself as the listener when startTransactionForDb opens a transaction,
     * and these callbacks take no action.
     */
    @Override
    public void onBegin() {

    }

    @Override
    public void onCommit() {

    }

    @Override
    public void onRollback() {

    }

    /**
     * Notifies any listeners of database changes.
     *
     * @param dirtyUris The URIs affected by the change.
     */
    protected void notifyChange(Set<Uri> dirtyUris) {
        // A null or empty set returns without touching the resolver; otherwise each dirty URI gets
        // its own notifyChange, with no observer excluded.
        if (dirtyUris == null) {
            return;
        }

        final int size = dirtyUris.size();
        if (size == 0) {
            return;
        }

        for (Uri uri : dirtyUris) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
    }

}
