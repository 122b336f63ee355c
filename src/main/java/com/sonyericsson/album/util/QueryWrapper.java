package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.debug.Logger;

/**
 * This wrapper class catches any SQLiteException that might be thrown so access
 * to the database can be controlled and logged in one place.
 */
public final class QueryWrapper {
    private QueryWrapper() {
        // Prevent instantiation of hiding utility class constructor
    }

    public static Cursor query(final SQLiteQueryBuilder builder, final SQLiteDatabase db,
        final String[] projectionIn, final String selection, final String[] selectionArgs,
        final String groupBy, final String having, final String sortOrder, final String limit,
        final CancellationSignal cancellationSignal) {
        Cursor cur = null;
        try {
            // Returns null instead of throwing when SQLite fails. Any other exception still
            // reaches the caller.
            cur = builder.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder,
                limit, cancellationSignal);
        } catch (final SQLiteException ex) {
            Logger.e("Failed to get cursor.", ex);
        }
        return cur;
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param projection A terminated array elements both or neither may be
     *            {@code null}
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing {@code null}
     *            will return all rows for the given URI.
     * @param selectionArgs have been included in selection.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL
     *            GROUP BY clause (excluding the GROUP BY itself). Passing null
     *            will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor,
     *            if row grouping is being used, formatted as an SQL HAVING clause
     *            (excluding the HAVING itself). Passing null will cause all row
     *            groups to be included, and is required when row grouping is not
     *            being used.
     * @param sortOrder A filter declaring how to order the rows, formatted as an
     *            SQL ORDER BY clause (excluding the ORDER BY itself). Passing
     *            null will use the default sort order, which may be unordered.
     * @param offset the starting point of the query
     * @param limit the max number of rows from the start point
     * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
     * If the operation is canceled, then {@link android.os.OperationCanceledException} will be thrown when
     * the query is executed.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(final ContentResolver cr, final Uri uri, final String[] projection,
        final String selection, final String[] selectionArgs, final String groupBy,
        final String having, final String sortOrder, final int offset, final int limit,
        @Nullable final CancellationSignal cancellationSignal) {
        Cursor cur = null;
        try {
            Bundle bundle = new Bundle();
            // These keys are the string values of the ContentResolver QUERY_ARG_SQL_* constants,
            // passed to the Bundle-based query.
            bundle.putString("android:query-arg-sql-selection", selection);
            bundle.putStringArray("android:query-arg-sql-selection-args", selectionArgs);
            bundle.putString("android:query-arg-sql-group-by", groupBy);
            bundle.putString("android:query-arg-sql-having", having);
            bundle.putString("android:query-arg-sql-sort-order", sortOrder);
            // A limit of 0 or less means no limit, and the offset is then ignored. Example: offset
            // 20 and limit 10 give "20,10", which skips 20 rows and returns 10.
            if (limit > 0) {
                bundle.putString("android:query-arg-sql-limit", offset + "," + limit);
            }
            // The Bundle overload of ContentResolver.query is only available on newer platform
            // levels.
            cur = cr.query(uri, projection, bundle, cancellationSignal);
        } catch (final SQLiteException ex) {
            Logger.e("Failed to get cursor.", ex);
        }
        return cur;
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param projection A terminated array elements both or neither may be
     *            {@code null}
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing {@code null}
     *            will return all rows for the given URI.
     * @param selectionArgs have been included in selection.
     * @param sortOrder A filter declaring how to order the rows, formatted as an
     *            SQL ORDER BY clause (excluding the ORDER BY itself). Passing
     *            null will use the default sort order, which may be unordered.
     * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
     * If the operation is canceled, then {@link android.os.OperationCanceledException} will be thrown
     * when the query is executed.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr,
                               @NonNull final Uri uri,
                               final String[] projection,
                               final String selection,
                               final String[] selectionArgs,
                               final String sortOrder,
                               @Nullable final CancellationSignal cancellationSignal) {
        Cursor cur = null;
        try {
            // Returns null on a logged SQLiteException, so callers must handle a null cursor as
            // well as an empty one.
            cur = cr.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        } catch (final SQLiteException ex) {
            Logger.e("Failed to get cursor.", ex);
        }
        return cur;
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param projection A terminated array elements both or neither may be
     *            {@code null}
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing {@code null}
     *            will return all rows for the given URI.
     * @param selectionArgs have been included in selection.
     * @param sortOrder A filter declaring how to order the rows, formatted as an
     *            SQL ORDER BY clause (excluding the ORDER BY itself). Passing
     *            null will use the default sort order, which may be unordered.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr,
                               @NonNull final Uri uri,
                               final String[] projection,
                               final String selection,
                               final String[] selectionArgs,
                               final String sortOrder) {
        // Every shorter overload below forwards here with null for the omitted arguments.
        return query(cr, uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param projection A terminated array elements both or neither may be
     *            {@code null}
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing {@code null}
     *            will return all rows for the given URI.
     * @param selectionArgs have been included in selection.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr,
                               @NonNull final Uri uri,
                               final String[] projection,
                               final String selection,
                               final String[] selectionArgs) {
        return query(cr, uri, projection, selection, selectionArgs, null);
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param sortOrder A filter declaring how to order the rows, formatted as an
     *            SQL ORDER BY clause (excluding the ORDER BY itself). Passing
     *            null will use the default sort order, which may be unordered.
     * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
     * If the operation is canceled, then {@link android.os.OperationCanceledException} will be thrown
     * when the query is executed.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr,
                               @NonNull final Uri uri,
                               final String sortOrder,
                               @Nullable final CancellationSignal cancellationSignal) {
        return query(cr, uri, null, null, null, sortOrder, cancellationSignal);
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param projection A terminated array elements both or neither may be
     *            {@code null}
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr, @NonNull final Uri uri,
                               final String[] projection) {
        return query(cr, uri, projection, null, null, null);
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
     * If the operation is canceled, then {@link android.os.OperationCanceledException} will be thrown
     * when the query is executed.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr,
                               @NonNull final Uri uri,
                               @Nullable final CancellationSignal cancellationSignal) {
        return query(cr, uri, null, null, null, null, cancellationSignal);
    }

    /**
     * Queries a list of rows matching the index path from the provider.
     *
     * @param cr The ContentResolver to use
     * @param uri The URI to query.
     * @return Returns a cursor with zero or more rows.
     */
    @Nullable
    public static Cursor query(@NonNull final ContentResolver cr, @NonNull final Uri uri) {
        return query(cr, uri, null, null, null, null);
    }
}
