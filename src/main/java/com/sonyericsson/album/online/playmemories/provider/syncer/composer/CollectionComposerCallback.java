package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionsPersister;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A callback that will be called from {@link CollectionComposer}. It is responsible for persisting the content. It will also be able to handle collections that are
 * local but not remote.
 */
public class CollectionComposerCallback implements CollectionComposer.Callback {

    private static final String SELECTION_ONLINE_ID = "collection_online_id=?";
    private static final String SELECTION_TYPE = "collection_type=?";

    private static final String[] PROJECTION = new String[] {
        "collection_online_id"
    };

    /**
     * Online ids received during this run, used by onFinish to find local collections that are
     * gone remotely. clear() sets it to null, so one instance serves a single run.
     */
    private List<String> mIds;
    private final int mCollectionType;
    private final ContentResolver mResolver;


    /**
     * Constructor.
     *
     * @param resolver The ContentResolver.
     * @param collectionType 0 for friends or 1 for personal collections.
     */
    public CollectionComposerCallback(ContentResolver resolver, int collectionType) {
        mResolver = resolver;
        mCollectionType = collectionType;
        mIds = new ArrayList<String>();
    }

    @Override
    public Result onCollectionsCreated(List<Collection> collections) {
        // Persist the Collections.
        CollectionsPersister persister = new CollectionsPersister(mResolver, collections);
        Result result = persister.insertOrUpdate();
        ComposeUtils.printInsertResults(result.getCount(), collections.size(), "collection(s)");

        // Add the online ids to the local collections ids.
        for (Collection c : collections) {
            // Ids are recorded even when the persist result was not OK.
            mIds.add(c.getOnlineId());
        }
        return result;
    }

    @Override
    public Result onCollectionsRemoved() {
        // Removes every local collection of this type, whatever its online id.
        int deletedItems = mResolver.delete(Collections.CONTENT_URI, SELECTION_TYPE, new String[] {
            String.valueOf(mCollectionType)
        });
        return Result.newOk(deletedItems);
    }

    @Override
    public Result onFinish() {
        // clear() runs on this path whether or not anything was deleted.
        Result result = Result.newOk();
        // Find the delta between the local data and the remote data and delete it.
        List<String> delta = getDelta();
        if (!delta.isEmpty()) {
            result = delete(delta);
        }

        // Cleanup
        clear();

        return result;
    }

    @Override
    public void onCancel() {
        clear();
    }

    /**
     * Cleans up.
     */
    private void clear() {
        mIds.clear();
        mIds = null;
    }

    /**
     * Checks if there are local Collections that previously has been downloaded from the cloud but don't exist in the cloud anymore.
     *
     * @return The collection online ids that are local but not remote.
     */
    private List<String> getDelta() {
        List<String> list;
        // When no ids were received, nothing counts as delta. An empty remote listing never
        // deletes local collections through onFinish.
        if (!mIds.isEmpty()) {
            String[] selectionArgs = new String[] { String.valueOf(mCollectionType) };
            Cursor c = QueryWrapper.query(mResolver, Collections.CONTENT_URI, PROJECTION, SELECTION_TYPE, selectionArgs);
            if (c != null) {
                try {
                    // A type with no local rows falls through to the empty list.
                    if (c.getCount() > 0) {
                        list = new ArrayList<String>();

                        int ix = c.getColumnIndexOrThrow("collection_online_id");
                        while (c.moveToNext()) {
                            String s = c.getString(ix);
                            // Each check scans the received ids linearly. For example, 100 local
                            // rows against 100 ids can take up to 10000 comparisons.
                            if (!mIds.contains(s)) {
                                list.add(s);
                            }
                        }

                        return list;
                    }
                } finally {
                    c.close();
                }
            }
        }

        // Immutable. Callers only read it.
        list = java.util.Collections.emptyList();
        return list;
    }

    /**
     * Deletes the Collections specified by the online ids.
     *
     * @param ids The online ids.
     * @return The result of the deletion.
     */
    private Result delete(List<String> ids) {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (String id : ids) {
            ba.add(getDeleteOperation(id));
        }

        int noOfPersists = 0;
        if (!ba.isEmpty()) {
            noOfPersists = ba.apply(mResolver);
        }
        Result result = Result.newOk(noOfPersists);
        ComposeUtils.printDeleteResults(result.getCount(), ids.size(), "collection(s)");
        return result;
    }

    /**
     * Builds a delete operation for the specified online id.
     *
     * @param id The online id.
     * @return The delete operation.
     */
    private ContentProviderOperation getDeleteOperation(String id) {
        // String.valueOf turns a null id into the text "null".
        String[] selectionArgs = new String[] { String.valueOf(id) };

        return ContentProviderOperation.newDelete(Collections.CONTENT_URI).withSelection(SELECTION_ONLINE_ID, selectionArgs).build();
    }

}
