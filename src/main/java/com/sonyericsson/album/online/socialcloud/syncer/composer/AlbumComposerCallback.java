/*
 * Stores each page of albums delivered by AlbumComposer, and when the composer finishes, deletes
 * stored albums of this service that appeared in no page. onAlbumsCreated persists a page through
 * AlbumsPersister and records the external ids it held. onDone compares those ids with the albums
 * stored for mServiceId, removes the rest in one batch, then clears the recorded ids so the object
 * can serve another cycle.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.provider.Albums;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.online.socialcloud.syncer.persister.AlbumsPersister;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callback called by {@link AlbumComposer} to notify that albums was fetched.
 */
public class AlbumComposerCallback implements AlbumComposer.Callback {

    /**
     * Only external_id is read when looking for albums to delete.
     */
    private static final String[] PROJECTION = {
            "external_id"
    };

    private static final String SELECTION_EXTERNAL_ID = "external_id=?";
    private static final String SELECTION_SERVICE_ID = "service_id=?";

    private final ContentResolver mResolver;
    private final Long mServiceId;
    /**
     * External ids seen across all pages of the current cycle; filled by onAlbumsCreated and
     * emptied by onDone.
     */
    private final List<String> mIds;

    /**
     * Constructs a new AlbumComposerCallback instance.
     *
     * @param resolver ContentResoler.
     * @param serviceId Service ID.
     */
    public AlbumComposerCallback(ContentResolver resolver, long serviceId) {
        mResolver = resolver;
        mServiceId = serviceId;
        mIds = new ArrayList<String>();
    }

    @Override
    public Result onAlbumsCreated(Album[] albums) {
        // Ids are recorded whether or not this store succeeded, so every fetched album counts as
        // seen.
        Result result = new AlbumsPersister(mResolver, albums).insertOrUpdate();
        for (Album album : albums) {
            mIds.add(album.getExternalId());
        }
        return result;
    }

    @Override
    public Result onDone() {
        Result result = Result.newOk();
        // With nothing to delete, a plain ok result is returned.
        List<String> delta = getDelta();
        if (!delta.isEmpty()) {
            result = delete(delta);
        }
        // Ids are cleared whether or not deletion ran, so the next cycle starts empty.
        clear();
        return result;
    }

    private void clear() {
        mIds.clear();
    }

    private Result delete(List<String> ids) {
        // All deletes go through one batch against the provider's authority.
        BatchApplyer bq = new BatchApplyer(SocialCloudProvider.AUTHORITY);
        for (String id : ids) {
            ContentProviderOperation operation = getDeleteOperation(id);
            bq.add(operation);
        }
        int count = 0;
        if (!bq.isEmpty()) {
            count = bq.apply(mResolver);
        }
        // The result carries the count the batch reported, logged against the number requested,
        // e.g. "Deleted 2/2 albums.".
        Result result = Result.newOk(count);
        Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Deleted " + result.getCount() + "/"
                + ids.size() + " albums.");
        return result;
    }

    private ContentProviderOperation getDeleteOperation(String externalId) {
        String[] selectionArgs = {
                externalId
        };
        // Rows are matched by external_id alone, without the service id.
        return ContentProviderOperation.newDelete(Albums.CONTENT_URI)
                .withSelection(SELECTION_EXTERNAL_ID, selectionArgs)
                .build();
    }

    /**
     * Returns a Delta between existing Album IDs in {@link SocialCloudProvider}
     * and actual IDs from current batch.
     *
     * @return List containing a Delta of IDs.
     */
    private List<String> getDelta() {
        // When no ids were collected, the delta is empty, so a cycle that fetched no albums
        // deletes nothing.
        if (!mIds.isEmpty()) {
            String serviceId = mServiceId.toString();
            // Lists the external ids of albums stored for this service.
            Cursor cursor = QueryWrapper.query(mResolver, Albums.CONTENT_URI,
                    PROJECTION, SELECTION_SERVICE_ID, new String[] {
                        serviceId
                    });
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        List<String> delta = new ArrayList<String>();
                        int columnIndex = cursor.getColumnIndexOrThrow("external_id");
                        while (cursor.moveToNext()) {
                            String externalId = cursor.getString(columnIndex);
                            // Example: stored a, b, c and fetched a, c gives delta [b]. The list
                            // lookup is linear, so the cost grows with stored times fetched count.
                            if (!mIds.contains(externalId)) {
                                delta.add(externalId);
                            }
                        }
                        return delta;
                    }
                } finally {
                    // Closed in finally, so the cursor is released on the early return too.
                    cursor.close();
                }
            }
        }
        return Collections.emptyList();
    }
}
