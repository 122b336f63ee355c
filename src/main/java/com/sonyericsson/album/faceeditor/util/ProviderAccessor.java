package com.sonyericsson.album.faceeditor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * ProviderAccessor is a wrapper of Database accessor.
 * It logs the exceptions thrown by the provider instead of passing them on.
 */
public class ProviderAccessor {

    /**
     * Holds only static wrappers, so it is never instantiated.
     */
    private ProviderAccessor() {
    }

    /**
     * a wrapper of ContentResolver.delete.
     * @param cr the ContentResolver
     * @param uri the Uri to be deleted
     * @param whereClause the where clause of sql
     * @param selectionArgs replace [?] of whereClause
     * @return the number of deleted data
     */
    public static int delete(ContentResolver cr, Uri uri, String whereClause,
            String[] selectionArgs) {
        // Stays 0 when one of the four caught exceptions occurs, so a failure looks the same as
        // zero rows deleted. Other runtime exceptions still propagate.
        int ret = 0;
        try {
            ret = cr.delete(uri, whereClause, selectionArgs);
        } catch (IllegalStateException e) {
            Logger.e("Exception while quering for ", e);
        } catch (IllegalArgumentException e) {
            Logger.e("Exception while quering for ", e);
        } catch (UnsupportedOperationException e) {
            Logger.e("Exception while quering for ", e);
        } catch (SQLiteException e) {
            Logger.e("Exception while quering for ", e);
        }
        return ret;
    }

    /**
     * a wrapper of ContentResolver.insert.
     * @param cr the ContentResolver
     * @param uri the Uri to be inserted
     * @param values conntent values
     * @return the uri of inserted data
     */
    public static Uri insert(ContentResolver cr, final Uri uri, ContentValues values) {
        // Stays null on a caught exception, so callers must check the result before using it.
        Uri result = null;
        try {
            result = cr.insert(uri, values);
        } catch (IllegalStateException e) {
            Logger.e("Exception while quering for ", e);
        } catch (IllegalArgumentException e) {
            Logger.e("Exception while quering for ", e);
        } catch (UnsupportedOperationException e) {
            Logger.e("Exception while quering for ", e);
        } catch (SQLiteException e) {
            Logger.e("Exception while quering for ", e);
        }
        return result;
    }

    /**
     * a wrapper of QueryWrapper.query.
     * @param cr the ContentResolver
     * @param uri the Uri to be operated
     * @param projection the project index
     * @param selection the where clause of sql
     * @param selectionArgs the replace [?] of whereClause
     * @param sortOrder the soort order
     * @return the cursor access to results
     */
    public static Cursor query(ContentResolver cr, final Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Null can come from the wrapper or from a caught exception. Callers must null-check it
        // and close a non-null cursor.
        Cursor cursor = null;
        try {
            cursor = QueryWrapper.query(cr, uri, projection, selection, selectionArgs, sortOrder);
        } catch (IllegalStateException e) {
            Logger.e("Exception while quering for ", e);
        } catch (IllegalArgumentException e) {
            Logger.e("Exception while quering for ", e);
        } catch (UnsupportedOperationException e) {
            Logger.e("Exception while quering for ", e);
        } catch (SQLiteException e) {
            Logger.e("Exception while quering for ", e);
        }
        return cursor;
    }

    /**
     * a wrapper of ContentResolver.update.
     * @param cr the ContentResolver
     * @param uri the Uri to be operated
     * @param values the content values to update
     * @param selection the where clause of sql
     * @param selectionArgs the replace [?] of whereClause
     * @return the number to update
     */
    public static int update(ContentResolver cr, final Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        // Stays 0 on a caught exception, which looks the same as no matching rows.
        int ret = 0;
        try {
            ret = cr.update(uri, values, selection, selectionArgs);
        } catch (IllegalStateException e) {
            Logger.e("Exception while quering for ", e);
        } catch (IllegalArgumentException e) {
            Logger.e("Exception while quering for ", e);
        } catch (UnsupportedOperationException e) {
            Logger.e("Exception while quering for ", e);
        } catch (SQLiteException e) {
            Logger.e("Exception while quering for ", e);
        }
        return ret;
    }
}
