/*
 * Runs the same two kinds of query as the cancellable variant, but through the platform overloads
 * that take no cancellation signal, so it needs no Jelly Bean API.
 */
package com.sonyericsson.album.util.resolver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sonyericsson.album.cancel.CancellationSignalWrapper;

/**
 * A {@link Queryable} implementation that allows not canceling of a query operation.
 */
public class NoCancellationQueryer implements Queryable {

    @Override
    public Cursor query(SQLiteQueryBuilder builder, SQLiteDatabase db, String[] projectionIn,
            String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit, CancellationSignalWrapper cancellationSignalWrapper) {
        // The wrapper argument is never read, so cancelling it has no effect here, and a null
        // wrapper is fine.
        return builder.query(db, projectionIn, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }

    @Override
    public Cursor query(ContentResolver contentResolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder,
            CancellationSignalWrapper cancellationSignalWrapper) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
