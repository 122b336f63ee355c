/*
 * Maps a completed download id to the set of enqueue ids in the reserved download table that are
 * not greater than it, read through the content provider. find falls back to the given id alone
 * when the table has none, so callers always get a non-empty set.
 */
package com.sonyericsson.album.common.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.download.provider.DownloadContract;

import java.util.HashSet;
import java.util.Set;

/**
 * Download complete id resolver.
 */
public class DownloadCompleteIdResolver {

    private final ContentResolver mResolver;
    private final Uri mReservedInfoUri;

    /**
     * @param context The application context.
     */
    public DownloadCompleteIdResolver(@NonNull Context context) {
        mResolver = context.getContentResolver();
        mReservedInfoUri = DownloadContract.ReservedDownloadContentInfo.getContentUri(context);
    }

    /**
     * Find enqueue id associated with provided enqueue id.
     *
     * @param complete Completion id.
     * @return Set of completion id.
     */
    public Set<Long> find(long complete) {
        // For example, with reserved rows 5, 7 and 9, find(8) yields {5, 7} and find(3) yields
        // {3}. The given id is in the result only if it has its own row or if nothing matched.
        Set<Long> result = getEnqueueIdList(complete);
        if (result.isEmpty()) {
            result.add(complete);
        }
        return result;
    }

    private Set<Long> getEnqueueIdList(long lastDownloadId) {
        Set<Long> enqueueIdList = new HashSet<>();
        // Rows are requested in descending order but collected into a HashSet, so the returned set
        // has no order and repeated ids collapse into one.
        Cursor cursor = mResolver.query(mReservedInfoUri, new String[] {
                "enqueue_id"
        }, "enqueue_id<=?", new String[] {
                String.valueOf(lastDownloadId)
        }, "enqueue_id DESC ");
        // A null cursor yields an empty set, which find then turns into the single given id.
        if (cursor == null) {
            return enqueueIdList;
        }
        try {
            while (cursor.moveToNext()) {
                long enqueueId = cursor.getLong(cursor.getColumnIndex("enqueue_id"));
                enqueueIdList.add(enqueueId);
            }
        } finally {
            cursor.close();
        }
        return enqueueIdList;
    }
}
