package com.sonyericsson.album.amazon.download.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class storing data to be used in the content provider (like the database object).
 */
class DatabaseTransaction {

    private SQLiteDatabase mDatabase;

    /**
     * A set, so a URI touched twice is notified once, in first-touched order.
     */
    private Set<Uri> mDirtyUris;
    private final boolean mBatch;
    private boolean mDirty;
    /**
     * Set only when a yield threw.
     */
    private boolean mYieldFailed;

    /**
     * Constructor for this class.
     * @param callerIsBatch If the calling operation is a batch.
     */
    public DatabaseTransaction(boolean callerIsBatch) {
        mDirtyUris = new LinkedHashSet<Uri>();
        mBatch = callerIsBatch;
        mDirty = false;
    }

    /**
     * Finalizes this transaction.
     * @param callerIsBatch If the calling opration is a batch.
     */
    public void finish(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            // After a failed yield this thread may have no transaction left to end. Calling
            // endTransaction then would fail.
            if (mYieldFailed && !mDatabase.isDbLockedByCurrentThread()) {
                return;
            }
            // Commits only if setSuccessful reached the database and no nested transaction failed;
            // otherwise rolls back.
            mDatabase.endTransaction();
            // Cleared so a later end does not re-send the same notifications.
            mDirty = false;
            if (mDirtyUris != null) {
                mDirtyUris.clear();
            }
        }
    }

    /**
     * Returns the stored database object.
     * @return This object's database object.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Returns the list of Uris that has changed in this transaction.
     * @return The dirty Uris.
     */
    public Set<Uri> getDirtyUris() {
        // Returns the live set, which finish empties.
        return mDirtyUris;
    }

    /**
     * Returns if this object's transaction is a batch or a single operation.
     * @return <code>true</code> if the transaction is a batch, <code>false</code> if it is a single operation.
     */
    public boolean isBatch() {
        return mBatch;
    }

    /**
     * Returns if this object's transaction contains dirty Uris.
     * @return <code>true</code> if there is at least one Uri marked as dirty.
     */
    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Sets the transaction to dirty regardless of which Uris have changed.
     */
    public void setDirty() {
        // Marks the transaction dirty without adding URIs. Since notifyChange returns early on an
        // empty set, nothing is notified in that case.
        mDirty = true;
    }

    /**
     * Sets the provided Uri as dirty and adds it to the list of changed Uris. The transaction will also be marked
     * as dirty.
     * @param dirty Uri to mark as dirty.
     */
    public void setDirty(Uri dirty) {
        if (dirty != null) {
            mDirtyUris.add(dirty);
        }
        setDirty();
    }

    /**
     * Sets the provided entries in the dirty Uri list.
     * The transaction will also be marked as dirty.
     * @param dirty Uris to mark as dirty.
     */
    public void setDirty(List<Uri> dirty) {
        if (dirty != null && !dirty.isEmpty()) {
            mDirtyUris.addAll(dirty);
        }
        setDirty();
    }

    /**
     * Marks this transaction as successful so its changes are committed when it finishes.
     * @param callerIsBatch If the caller operation is a batch.
     */
    public void setSuccessful(boolean callerIsBatch) {
        // A batch transaction is marked successful only by the batch caller, never by a nested
        // single operation.
        if (!mBatch || callerIsBatch) {
            mDatabase.setTransactionSuccessful();
        }
    }

    public void setYieldFailed() {
        mYieldFailed = true;
    }

    /**
     * Sets the provided database object as the one to use in this transaction.
     * A SQLiteTransaction listener may be provided if needed.
     *
     * @param db The database to use in this transaction.
     * @param transactionListener (optional) The SQLite transaction listener instance.
     */
    public void startTransactionForDb(SQLiteDatabase db, SQLiteTransactionListener transactionListener) {
        // Must run before finish, setSuccessful or getDatabase is used; until then the database is
        // null.
        mDatabase = db;
        if (transactionListener != null) {
            // The listener receives onBegin, onCommit and onRollback callbacks.
            mDatabase.beginTransactionWithListener(transactionListener);
        } else {
            mDatabase.beginTransaction();
        }
    }
}
