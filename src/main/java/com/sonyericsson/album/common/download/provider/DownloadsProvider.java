/*
 * Serves the reserved metadata table through a content provider. attachInfo builds a URI matcher
 * from the provider's authority, and getTable maps either matched path to the table name. Query,
 * insert, update and delete then run directly on the helper's database. Each write notifies
 * observers of its URI, and each query cursor watches its URI, so open cursors learn of those
 * changes.
 */
package com.sonyericsson.album.common.download.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.download.provider.DownloadContract.ReservedDownloadContentInfo;

/**
 * Provider for storing incomplete download data.
 */
public class DownloadsProvider extends ContentProvider {

    private Context mContext;
    /**
     * Until initUriMatcher replaces it, this matcher has no entries and every match returns
     * NO_MATCH.
     */
    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DownloadDatabaseHelper mDatabaseHelper;
    private ContentResolver mContentResolver;

    /**
     * Code for the bare table path; code 2 below is for the table path followed by a numeric id.
     */
    private static final int RESERVED_DOWNLOAD_CONTENT_INFO = 1;
    private static final int RESERVED_DOWNLOAD_CONTENT_INFORMATION = 2;

    /**
     * Constructor.
     */
    public DownloadsProvider() {
        // Intentionally empty.
    }

    @Override

    public boolean onCreate() {
        mContext = getContext();
        // Building the helper does not open the file; the first getReadableDatabase or
        // getWritableDatabase call opens or creates it.
        mDatabaseHelper = new DownloadDatabaseHelper(mContext);
        mContentResolver = mContext.getContentResolver();

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // super.attachInfo calls onCreate, so the matcher is built after onCreate, using the
        // authority declared for this provider.
        initUriMatcher(info);
    }

    @Override
    @Nullable
    public String getType(Uri uri) {
        // For example, <authority>/reserved_metadata gives the directory type and
        // <authority>/reserved_metadata/5 gives the item type.
        switch (mUriMatcher.match(uri)) {
            case RESERVED_DOWNLOAD_CONTENT_INFO:
                return ReservedDownloadContentInfo.CONTENT_DIR_TYPE;
            case RESERVED_DOWNLOAD_CONTENT_INFORMATION:
                return ReservedDownloadContentInfo.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }
    }

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal cancellationSignal) {
        // Runs a non-distinct query with no grouping, having clause or limit.
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(
                false, getTable(uri), projection, selection, selectionArgs, null, null, sortOrder,
                null, cancellationSignal);
        cursor.setNotificationUri(mContentResolver, uri);
        return cursor;
    }

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Delegates to the cancellable overload with no cancellation signal.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        // replace inserts the row, or overwrites a row with a clashing key, and returns its row
        // id, or -1 on error. Row id 7 on <authority>/reserved_metadata gives
        // <authority>/reserved_metadata/7.
        Uri insertedUri = ContentUris.withAppendedId(uri,
                mDatabaseHelper.getWritableDatabase().replace(getTable(uri),
                        null, values));
        mContentResolver.notifyChange(insertedUri, null);
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, and the count of deleted rows is returned.
        int numRows = mDatabaseHelper.getWritableDatabase().delete(getTable(uri),
                selection, selectionArgs);
        // Observers are notified even when no rows were removed.
        mContentResolver.notifyChange(uri, null);
        return numRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numRows = mDatabaseHelper.getWritableDatabase().update(getTable(uri),
                values, selection, selectionArgs);
        mContentResolver.notifyChange(uri, null);
        return numRows;
    }

    private void initUriMatcher(ProviderInfo info) {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(info.authority, ReservedDownloadContentInfo.TABLE,
                RESERVED_DOWNLOAD_CONTENT_INFO);
        mUriMatcher.addURI(info.authority, ReservedDownloadContentInfo.TABLE + "/#",
                RESERVED_DOWNLOAD_CONTENT_INFORMATION);
    }

    private String getTable(Uri uri) {
        // Both URI codes map to the one table. Any other URI throws before the database is
        // touched.
        switch (mUriMatcher.match(uri)) {
            case RESERVED_DOWNLOAD_CONTENT_INFO:
            case RESERVED_DOWNLOAD_CONTENT_INFORMATION:
                return ReservedDownloadContentInfo.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }
    }
}
