package com.sonyericsson.album.online.downloader.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates a database transaction, running on the provider thread.
 */
/* package */class DatabaseTransaction {

    /**
     * When true, setSuccessful and finish reach the database only for a caller that passes true,
     * so one transaction spans the whole batch and per-operation calls inside it do nothing.
     */
    private final boolean mBatch;
    /**
     * Insertion order is kept and a uri marked more than once is held only once.
     */
    private Set<Uri> mDirtyUris = new LinkedHashSet<>();
    /**
     * Once set, finish ends the transaction only while this thread still holds the database lock.
     */
    private boolean mYieldFailed;
    private boolean mDirty;
    private SQLiteDatabase mDatabase;

    /**
     * Creates the transaction.
     *
     * @param batch If the transaction is part of a batch.
     *
     * @see #isBatch()
     */
    public DatabaseTransaction(boolean batch) {
        mBatch = batch;
        mDirty = false;
    }

    /**
     * Checks whether it is part of a batch operation or not.
     *
     * @return If the transaction is part of a batch operation or not.
     */
    public boolean isBatch() {
        return mBatch;
    }

    /**
     * Checks whether this transaction has written changes on the database or not.
     *
     * @return If the transaction is dirty or not.
     *
     * @see #setDirty()
     */
    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Marks the transaction as dirty.
     * <p>
     * The dirty flag is set by the user and reset when the transaction finishes.
     * </p>
     *
     * @see #DatabaseTransaction(boolean)
     * @see #isDirty()
     * @see #setDirty(List)
     * @see #setDirty(Uri)
     */
    public void setDirty() {
        mDirty = true;
    }

    /**
     * Marks the transaction as dirty, along with affected uri.
     * <p>
     * The dirty list of uris is set by the user and reset when the transaction finishes.
     * A {@code null} uri only marks the transaction as dirty.
     * </p><p>
     * For further details on dirty flag, please refer {@link #setDirty()}
     * </p>
     *
     * @param uri To be added to the newly modified list of uris.
     * @see #DatabaseTransaction(boolean)
     * @see #isDirty()
     * @see #setDirty(List)
     * @see #getDirtyUris()
     */
    public void setDirty(Uri uri) {
        // A null uri adds nothing to the set but still marks the transaction dirty.
        if (uri != null) {
            mDirtyUris.add(uri);
        }
        setDirty();
    }

    /**
     * Mark the transaction as dirty, along with affected uris.
     * <p>
     * The dirty list of uris is set by the user and reset when the transaction finishes.
     * A {@code null} or empty list only marks the transaction as dirty.
     * </p><p>
     * For further details on dirty flag, please refer {@link #setDirty()}
     * </p>
     *
     * @param uris To be added to the newly modified list of uris.
     * @see #DatabaseTransaction(boolean)
     * @see #isDirty()
     * @see #setDirty(Uri)
     * @see #getDirtyUris()
     */
    public void setDirty(List<Uri> uris) {
        // A null or empty list adds nothing to the set but still marks the transaction dirty.
        if (uris != null && !uris.isEmpty()) {
            mDirtyUris.addAll(uris);
        }
        setDirty();
    }

    /**
     * Returns the set of uris that was modified by this transaction.
     * <p>
     * The set is cleared when the transaction finishes.
     * </p>
     *
     * @return The modified uris.
     * @see #setDirty(List)
     * @see #setDirty(Uri)
     */
    public Set<Uri> getDirtyUris() {
        // This is the live set, not a copy, and finish clears it, so a caller that needs the uris
        // afterwards must copy them first.
        return mDirtyUris;
    }

    /**
     * Marks the transaction as failed to yield.
     * <p>
     * A failed transaction will only be finished if the database is locked by the current thread.
     * </p>
     *
     * @see #finish(boolean)
     */
    public void setYieldFailed() {
        mYieldFailed = true;
    }

    /**
     * Starts the transaction for {@code database}.
     *
     * @param database The database to start the transaction on.
     * @param listener The {@code SQLiteTransactionListener} to call back from events. Can be
     *            {@code null}.
     * @see #getDatabase()
     */
    public void startTransactionForDb(SQLiteDatabase database, SQLiteTransactionListener listener) {
        // Stored before beginning so setSuccessful and finish act on the same database the
        // transaction was opened on.
        mDatabase = database;
        if (listener != null) {
            database.beginTransactionWithListener(listener);
        } else {
            database.beginTransaction();
        }
    }

    /**
     * Gets the database this transaction was started for.
     *
     * @return The database used.
     * @see #startTransactionForDb(SQLiteDatabase, SQLiteTransactionListener)
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Marks the transaction as successful.
     * <p>
     * The call is made to the database only if {@link #isBatch()} returned {@code false}, or
     * if {@code isCallerBatch} is {@code true}.
     * </p>
     *
     * @param isCallerBatch If the caller is part of a batch or not.
     * @see #startTransactionForDb(SQLiteDatabase, SQLiteTransactionListener)
     * @see #finish(boolean)
     */
    public void setSuccessful(boolean isCallerBatch) {
        // Inside a batch, only the batch-level caller may mark success; a per-operation call here
        // would commit part of the batch.
        if (!mBatch || isCallerBatch) {
            mDatabase.setTransactionSuccessful();
        }
    }

    /**
     * Finishes the transaction, committing it if it was marked as successful.
     * <p>
     * The call is made to the database only if {@link #isBatch()} returned {@code false}, or
     * if {@code isCallerBatch} is {@code true}. A transaction that failed to yield is only
     * finished if the database is locked by the current thread.
     * </p><p>
     * When finished, the dirty flag and the dirty uris are reset.
     * </p>
     *
     * @param isCallerBatch If the caller is part of a batch or not.
     * @see #startTransactionForDb(SQLiteDatabase, SQLiteTransactionListener)
     * @see #setSuccessful(boolean)
     */
    public void finish(boolean isCallerBatch) {
        // The transaction is ended only by a caller allowed to finish it. After a failed yield it
        // is ended only when this thread still holds the lock. Otherwise the dirty flag and uris
        // are kept, so the batch-level finish still sees every change.
        if ((!mBatch || isCallerBatch) && (!mYieldFailed || mDatabase.isDbLockedByCurrentThread())) {
            mDatabase.endTransaction();
            mDirty = false;
            if (mDirtyUris != null) {
                mDirtyUris.clear();
            }
        }
    }
}
