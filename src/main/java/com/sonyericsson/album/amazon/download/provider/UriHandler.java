package com.sonyericsson.album.amazon.download.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Interface defining methods to be used for handling content in a content providers' database.
 */
public interface UriHandler {

    /**
     * Queries the database according to provided parameters.
     *
     * @param db An open database to use.
     * @param uri URI of the operation.
     * @param projection The list of columns to put into the result cursor.
     * @param selection A selection criteria to apply when filtering rows. If null, then all rows are included.
     * @param selectionArgs You may include ?s and selection arguments in the selection statement, which values
     *                      are substituted in order of appearance. These selection arguments have no escape string,
     *                      so all characters are potentially wild-carded and possible false matches are guaranteed.
     * @param sortOrder How to order the rows of the result cursor, null for default.
     * @return A cursor pointing to the result dataset or null if the query was unsuccessful.
     */
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder);

    /**
     * Inserts a new row into the table received as parameter.
     * @param db An open database to use.
     * @param uri URI of the operation.
     *
     * @param values A Map containing the values to insert in the uri.
     *               Keys in this map should be column names and values values to insert.
     *               A null value is valid and will result on that column receiving a null value.
     *
     * @return Uri pointing to the inserted row or null if the insert was unsuccessful.
     */
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    /**
     * Fully or partially deletes an entry in the database.
     * @param db An open database to use.
     * @param uri URI of the operation.
     * @param selection An optional restriction to apply to rows when deleting.
     *                  If null, then all rows will be deleted.
     * @param selectionArgs You may include ?s and selection arguments in the selection statement; the values are
     *                      substituted in order of appearance.
     * @return A list of URIs that changed with the delete operation.
     */
    public List<Uri> delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    /**
     * Updates a row in the database with the given content values.
     * @param db An open database to use.
     * @param uri URI of the operation.
     * @param values A set of column values to update.
     *               Keys in this Map should be column names, and row values to set them to.
     *               A null value will remove the existing value of the selected column.
     * @param selection The WHERE clause to search for rows to be updated.
     *                  A null value will cause all rows to be updated.
     * @param selectionArgs You may include ?s in the WHERE clause, which values will be substituted.
     * @return A list of URIs that changed with the update operation.
     */
    public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs);
}
