package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.DeletedItems;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.UserAction;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.DeletedItemMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Remembers items deleted online, by hash code, so that auto upload does not send them again.
 */
public class DeletedItemsPersister extends Persister {

    private static final String HASH_CODE_WHERE = "hash_code=?";

    private final List<Item> mItems;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param items the items
     */
    public DeletedItemsPersister(final ContentResolver resolver, final List<Item> items) {
        super(resolver);
        mItems = items;
    }

    /**
     * Records the items as deleted online; the user has not yet decided about the local copies.
     */
    @Override
    public Result insert() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (Item item : mItems) {
            ba.add(ContentProviderOperation.newInsert(DeletedItems.CONTENT_URI)
                    .withValues(new DeletedItemMapper(item, UserAction.NOT_DECIDED).toContentValues())
                    .build());
        }
        return applyBatch(ba);
    }

    /**
     * Forgets the items, e.g. when they were uploaded again; items without hash code are skipped.
     */
    @Override
    public Result delete() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (Item item : mItems) {
            if (item.getHashCode() != null) {
                ba.add(ContentProviderOperation.newDelete(DeletedItems.CONTENT_URI)
                        .withSelection(HASH_CODE_WHERE, new String[] {item.getHashCode()}).build());
            }
        }
        return applyBatch(ba);
    }
}
