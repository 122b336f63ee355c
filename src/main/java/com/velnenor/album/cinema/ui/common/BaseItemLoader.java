package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.util.PermissionUtils;

/**
 * An external cursor-based loader extended {@link AsyncTaskLoader}.
 *
 * <p>well-defined cursor life cycle: initialize loader->onStartLoading->query->deliver/cache
 * result->stop loader->deliver for result(if exists)->reset loader->clear cursor->shutdown
 */
public abstract class BaseItemLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Forces a reload when content at the cursor's notification URI changes.
     */
    private final ContentObserver mForceLoadContentObserver = new Loader.ForceLoadContentObserver();

    /**
     * mCursorLock guards mCursor between the background and main threads, and the object monitor
     * guards mCancellationSignal.
     */
    private final Object mCursorLock = new Object();

    private Uri mNotificationUri;

    private OptCursor mCursor;

    private D mResult;

    private CancellationSignal mCancellationSignal;

    private boolean mIsLoading;

    public BaseItemLoader(Context context, @Nullable Uri notificationUri) {
        super(context);
        mNotificationUri = notificationUri;
    }

    /**
     * Every loading from any sources should pass by this method, thus clear the leftover cursor to
     * avoid cursor leak if forced load is triggered before background loading is finished.
     */
    @Override
    protected void onForceLoad() {
        // Repeat force loads are dropped until deliverResult or onCanceled clears mIsLoading.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        synchronized (mCursorLock) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.unregisterContentObserver(mForceLoadContentObserver);
                mCursor.close();
            }
            mCursor = null;
        }
        mResult = null;
        super.onForceLoad();
    }

    @Override
    public D loadInBackground() {
        // Without permission the result is null, and deliverResult never passes null on.
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            return null;
        }
        synchronized (mCursorLock) {
            // An open cursor is reused and only re-read. A new query runs only after onForceLoad
            // or onReset cleared it.
            if (mCursor == null) {
                synchronized (this) {
                    // The check and the signal creation share the lock with
                    // cancelLoadInBackground, so a cancel cannot slip in between them.
                    if (isLoadInBackgroundCanceled()) {
                        throw new OperationCanceledException();
                    }
                    mCancellationSignal = new CancellationSignal();
                }
                try {
                    mCursor = new OptCursor(query(getContext(), mCancellationSignal));

                    if (mNotificationUri != null) {
                        mCursor.setNotificationUri(getContext().getContentResolver(),
                                mNotificationUri);
                    }

                    mCursor.registerContentObserver(mForceLoadContentObserver);
                } finally {
                    synchronized (this) {
                        mCancellationSignal = null;
                    }
                }
            }
            return readCursor(mCursor);
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public void onCanceled(D data) {
        mIsLoading = false;
    }

    @Override
    public void deliverResult(D result) {
        mIsLoading = false;
        // After reset the result is dropped, though mIsLoading is still cleared first.
        if (isReset()) {
            return;
        }
        mResult = result;
        // Null results, and results arriving without permission, are cached but not delivered.
        if (mResult != null && PermissionUtils.hasStoragePermission(getContext())) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        // Reloads if content changed while stopped or nothing is cached yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        } else {
            /* Immediately delivers cached query result to UI in the main thread when onStart is
               called. Since it is a process in the main thread, so no background task is spawned
               here. */
            deliverResult(mResult);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // The cursor is closed and forgotten on reset, so the next start queries again.
        synchronized (mCursorLock) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.unregisterContentObserver(mForceLoadContentObserver);
                mCursor.close();
            }
            mCursor = null;
        }
        mResult = null;
    }

    /**
     * Queries the cursor to be read by {@link #readCursor(OptCursor)}.
     */
    protected abstract Cursor query(Context context, CancellationSignal cancellationSignal);

    /**
     * Implementing this method is used to read data returned from {@link #query(Context,
     * CancellationSignal)} by iterating through cursor columns or doing other work, return the
     * pre-coded generic type data object.
     *
     * @param cursor the cursor ready to be read.
     * @return a pre-coded item for UI.
     */
    protected abstract D readCursor(OptCursor cursor);
}
