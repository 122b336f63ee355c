/*
 * Keeps a local record, in a Quota table of the media provider, of the Amazon Cloud Drive account
 * quota and of how much has been uploaded against it. insertAvailableSize must be called first: it
 * fetches the quota and returns the URI of the row that the other methods read and update. The
 * fetched row is reused while its last-calculated time matches the service's value; otherwise
 * every existing row is replaced by a new one with uploaded_size reset to 0. The remaining space
 * is the stored available size minus the uploaded size.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;

import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.media.AlbumMediaProvider;

class AmazonQuotaManager {

    private final Context mContext;
    private final AmazonQuotaRetriever mAmazonQuotaRetriever;

    AmazonQuotaManager(@NonNull Context context) {
        mContext = context;
        mAmazonQuotaRetriever = new AmazonQuotaRetriever(mContext);
    }

    /**
     * Starts uploaded_size at 0 because the new row reflects a freshly calculated quota from the
     * service.
     */
    private Uri insertNewAvailableSize(@NonNull GetAccountQuotaResponse accountQuotaResponse,
            @NonNull AlbumMediaProvider provider) {
        ContentValues values = new ContentValues();
        values.put("available_size", accountQuotaResponse.getAvailable());
        values.put("last_calculated_time", accountQuotaResponse.getLastCalculated());
        values.put("uploaded_size", 0);
        return provider.insert(AmazonDriveContract.Quota.getContentUri(mContext), values);
    }

    /**
     * Returns available_size minus uploaded_size from the row at uri; for example 1000 and 300
     * give 700. It gives 0 when there is no row and can be negative when uploaded exceeds
     * available.
     */
    long getAvailableSize(@NonNull AlbumMediaProvider provider, Uri uri) {
        long availableSize = 0;
        try (Cursor cursor = provider.query(uri,
                null,
                null,
                null,
                null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                availableSize = cursor.getLong(
                        cursor.getColumnIndex("available_size")) -
                        cursor.getLong(
                                cursor.getColumnIndex("uploaded_size"));
            }
        }
        return availableSize;
    }

    /**
     * Reads uploaded_size from the row at uri, or 0 if the row is missing.
     */
    long getUploadedSize(@NonNull AlbumMediaProvider provider, Uri uri) {
        long uploadedSize = 0;
        try (Cursor cursor = provider.query(uri,
                null,
                null,
                null,
                null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uploadedSize = cursor.getLong(
                        cursor.getColumnIndex("uploaded_size"));
            }
        }
        return uploadedSize;
    }

    Uri insertAvailableSize(@NonNull AlbumMediaProvider provider) throws SyncException, OperationCanceledException {
        GetAccountQuotaResponse accountQuotaResponse = mAmazonQuotaRetriever.getAccountQuota();
        // A null response from the service is reported as SyncError.UNKNOWN, so callers never get
        // a null URI from this path.
        if (accountQuotaResponse == null) {
            throw new SyncException(SyncError.UNKNOWN);
        }
        Uri quotaUri = AmazonDriveContract.Quota.getContentUri(mContext);
        // Sorting by id DESC with LIMIT 1 reads only the newest quota row.
        try (Cursor cursor = provider.query(quotaUri,
                null,
                null,
                null,
                "id DESC  LIMIT 1")) {
            if (cursor != null && cursor.moveToFirst()) {
                String lastCalculatedTime = cursor.getString(
                        cursor.getColumnIndex("last_calculated_time"));
                // The stored time is compared as a string with the service's value; a match means
                // the quota has not been recalculated, so the row and the uploaded_size already
                // counted against it are kept.
                if (accountQuotaResponse.getLastCalculated().equals(lastCalculatedTime)) {
                    // reuse the existing entry
                    return Uri.withAppendedPath(quotaUri,
                            cursor.getString(cursor.getColumnIndex("id")));
                } else {
                    // delete
                    provider.delete(AmazonDriveContract.Quota.getContentUri(mContext),
                            null,
                            null);
                }
            }
        }
        return insertNewAvailableSize(accountQuotaResponse, provider);
    }

    /**
     * Writes only when the row at uri still exists, so a URI whose row was removed by a later
     * insertAvailableSize is silently ignored.
     */
    void updateUploadedSize(@NonNull AlbumMediaProvider provider, Uri uri, long uploadedSize) {
        try (Cursor cursor = provider.query(uri,
                null,
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("uploaded_size", uploadedSize);
                provider.update(uri, values, null, null);
            }
        }
    }
}
