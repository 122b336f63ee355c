/*
 * Runs database and content-provider queries while passing along the platform cancellation signal
 * held in the caller's wrapper, so cancelling that signal aborts a query in progress. Both methods
 * take the same steps: unwrap the signal if a wrapper was given, hand it to the platform query,
 * and turn the platform's cancellation exception into the album's own, so callers catch one
 * exception type.
 */
package com.sonyericsson.album.util.resolver;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.cancel.AlbumOperationCanceledException;
import com.sonyericsson.album.cancel.CancellationSignalWrapper;

/**
 * A {@link Queryable} implementation that allows canceling of a query operation.
 */
public class CancellationQueryer implements Queryable {

    /**
     * The annotation covers the Jelly Bean query overload that takes a CancellationSignal. That
     * overload accepts a null signal, in which case the query just cannot be cancelled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public Cursor query(SQLiteQueryBuilder builder, SQLiteDatabase db, String[] projectionIn,
            String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit, CancellationSignalWrapper cancellationSignalWrapper) {
        CancellationSignal cancellationSignal = null;
        if (cancellationSignalWrapper != null) {
            cancellationSignal = cancellationSignalWrapper.getCancellationSignal();
        }
        try {
            return builder.query(db, projectionIn, selection, selectionArgs, groupBy, having,
                    sortOrder, limit, cancellationSignal);
        } catch (OperationCanceledException e) {
            // The platform exception is kept as the cause, so its stack trace is still available
            // to callers catching the album type.
            throw new AlbumOperationCanceledException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public Cursor query(ContentResolver contentResolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder,
            CancellationSignalWrapper cancellationSignalWrapper) {
        CancellationSignal cancellationSignal = null;
        if (cancellationSignalWrapper != null) {
            cancellationSignal = cancellationSignalWrapper.getCancellationSignal();
        }
        try {
            return contentResolver
                    .query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        } catch (OperationCanceledException e) {
            throw new AlbumOperationCanceledException(e);
        }
    }
}
