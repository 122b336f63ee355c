package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.ItemMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Used when persisting a List of {@link Item}s in one batch.
 */
public class ItemsPersister extends Persister {

    private static final String ONLINE_ID_WHERE = "item_online_id=?";

    private final List<Item> mItems;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param items the items
     */
    public ItemsPersister(final ContentResolver resolver, final List<Item> items) {
        super(resolver);
        mItems = items;
    }

    @Override
    public Result insert() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (Item item : mItems) {
            if (PersistUtils.isItemSupported(item)) {
                resolveUserId(item);
                ba.add(ContentProviderOperation.newInsert(Items.CONTENT_URI)
                        .withValues(new ItemMapper(item).toContentValues()).build());
            }
        }
        return applyBatch(ba);
    }

    /**
     * Items of a type the provider does not hold (not image or video) are skipped. An item whose
     * online id is stored is updated, any other is inserted.
     */
    @Override
    public Result insertOrUpdate() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (Item item : mItems) {
            if (!PersistUtils.isItemSupported(item)) {
                continue;
            }
            resolveUserId(item);
            String onlineId = item.getOnlineId();
            if (onlineId != null && QueryUtils.getItemIdFromOnlineId(mResolver, onlineId) != -1L) {
                ba.add(ContentProviderOperation.newUpdate(Items.CONTENT_URI)
                        .withSelection(ONLINE_ID_WHERE, new String[] {onlineId})
                        .withValues(new ItemMapper(item).toContentValues()).build());
            } else {
                ba.add(ContentProviderOperation.newInsert(Items.CONTENT_URI)
                        .withValues(new ItemMapper(item).toContentValues()).build());
            }
        }
        return applyBatch(ba);
    }

    /**
     * A missing user id is resolved from the owner's online id (items read from the server name
     * only their owner), as CollectionPersister does for collections.
     */
    private void resolveUserId(Item item) {
        if (item.getUserId() == null && item.getOwnerId() != null) {
            long userId = QueryUtils.getUserId(mResolver, item.getOwnerId());
            if (userId != -1L) {
                item.setUserId(userId);
            }
        }
    }

    @Override
    public Result delete() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (Item item : mItems) {
            ba.add(ContentProviderOperation.newDelete(Items.CONTENT_URI)
                    .withSelection(ONLINE_ID_WHERE, new String[] {item.getOnlineId()}).build());
        }
        return applyBatch(ba);
    }
}
