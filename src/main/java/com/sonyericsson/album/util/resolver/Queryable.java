package com.sonyericsson.album.util.resolver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sonyericsson.album.cancel.CancellationSignalWrapper;

/**
 * Interface for querying.
 */
public interface Queryable {
    /**
     * Query a {@link SQLiteQueryBuilder}.
     *
     * @param builder A {@link SQLiteQueryBuilder}.
     * @param db The {@link SQLiteDatabase} to query.
     * @param projectionIn The projection.
     * @param selection The selection.
     * @param selectionArgs The selectionArgs.
     * @param groupBy The groupBy.
     * @param having The having.
     * @param sortOrder The sortOrder.
     * @param limit The limit.
     * @param cancellationSignalWrapper A Wrapper containing a {@link CancellationSignal}.
     * May be null.
     * @return A {@link Cursor} with the result of the query.
     */
    public Cursor query(SQLiteQueryBuilder builder, SQLiteDatabase db, String[] projectionIn,
            String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit, CancellationSignalWrapper cancellationSignalWrapper);

    /**
     * Query a {@link ContentResolver}.
     *
     * @param contentResolver The {@link ContentResolver} to query.
     * @param uri The Uri to select from.
     * @param projection The projection.
     * @param selection The selection.
     * @param selectionArgs The selectionArgs.
     * @param sortOrder The sortOrder.
     * @param cancellationSignalWrapper A Wrapper containing a {@link CancellationSignal}.
     * May be null.
     * @return A {@link Cursor} with the result of the query.
     */
    public Cursor query(ContentResolver contentResolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder,
            CancellationSignalWrapper cancellationSignalWrapper);
}
