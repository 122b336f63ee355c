package com.sonyericsson.album.online.downloader.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Interface for handling provider API operations on provider URI.
 */
public interface UriHandler {
    /**
     * Handles a query operation.
     */
    Cursor query(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    /**
     * Handles an insert operation.
     */
    Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    /**
     * Handles an update operation and returns the uris of the updated rows.
     */
    List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs);

    /**
     * Handles a delete operation and returns the uris of the deleted rows.
     */
    List<Uri> delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);
}
