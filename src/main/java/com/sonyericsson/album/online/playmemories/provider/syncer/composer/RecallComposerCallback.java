/*
 * Replaces the stored recall collection with a newly downloaded one. It first deletes through
 * CollectionPersister, then inserts the new collection and, only if that succeeds, stores its
 * items linked to the collection's db id through RecallItemsPersister. The returned result comes
 * from that items insert, or is a fresh failed result when the collection insert fails.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.RecallItemsPersister;
import com.sonyericsson.album.provider.Persistable;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Implementation of a Callback for the {@link RecallComposer}.
 */
public class RecallComposerCallback implements RecallComposer.Callback {

    private final ContentResolver mResolver;

    /**
     * Creates a new callback object.
     * @param resolver The content resolver to use
     */
    public RecallComposerCallback(final ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public Result onRecallCollectionCreated(final CollectionItem collectionItem) {
        Collection newCollection = collectionItem.getCollection();
        Persistable persister = new CollectionPersister(mResolver, newCollection);
        Result deleteResult = persister.delete();
        // The delete result only drives this log line; a failed or empty delete does not stop the
        // insert that follows.
        if (deleteResult.isOk() && deleteResult.getCount() == 1) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Deleted previous recall collection");
        }
        Result result = persister.insert();
        if (result.isOk()) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Persisted a new recall collection");
            List<Item> items = collectionItem.getItems();
            // Its count is the number of collection-item rows written, which the log line compares
            // with the number of items received.
            result = new RecallItemsPersister(mResolver, items, newCollection.getDbId())
                    .insert();
            ComposeUtils.printInsertResults(result.getCount(), items.size(), "collection-item(s)");
        } else {
            // A failed collection insert skips the items entirely.
            result = Result.newFailed();
        }
        return result;
    }
}
