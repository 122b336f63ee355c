package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps a deleted {@link Item} to {@link ContentValues}.
 */
public class DeletedItemMapper implements Mappable {

    private final Item mItem;
    /**
     * Kept as a primitive int, so it can never be null.
     */
    private final int mUserAction;

    /**
     * Creates a new instance.
     * @param item the item to map.
     * @param userAction the user action.
     */
    public DeletedItemMapper(Item item, int userAction) {
        mItem = item;
        mUserAction = userAction;
    }

    @Override
    public ContentValues toContentValues() {
        // user_action is boxed from an int, so putIfNotNull always receives a value for it. The
        // item's online id goes under deleted_items_online_id here, not item_online_id as in
        // ItemMapper.
        return new ContentValuesGenerator()
                .putIfNotNull("hash_code", mItem.getHashCode())
                .putIfNotNull("deleted_items_online_id", mItem.getOnlineId())
                .putIfNotNull("user_action", Integer.valueOf(mUserAction))
                .putIfNotNull("user_id", mItem.getUserId())
                .toContentValues();
    }
}
