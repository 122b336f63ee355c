package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.ItemMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for one {@link Item}.
 */
public class ItemPersister extends Persister {

    private static final String ID_WHERE = "_id=?";
    private static final String ONLINE_ID_WHERE = "item_online_id=?";

    private final Item mItem;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param item the item to persist
     */
    public ItemPersister(final ContentResolver resolver, final Item item) {
        super(resolver);
        mItem = item;
    }

    /**
     * Inserts the item and keeps the new row id on it.
     */
    @Override
    public Result insert() {
        Uri uri = mResolver.insert(Items.CONTENT_URI, new ItemMapper(mItem).toContentValues());
        if (uri == null) {
            return Result.newFailed();
        }
        mItem.setDbId(ContentUris.parseId(uri));
        return Result.newOk(1, uri);
    }

    /**
     * Updates the row with the item's db id, or with its online id when it has no db id.
     */
    @Override
    public Result update() {
        ContentValues values = new ItemMapper(mItem).toContentValues();
        int noOfUpdates;
        if (mItem.getDbId() != null && QueryUtils.isValid(mItem.getDbId())) {
            noOfUpdates = mResolver.update(Items.CONTENT_URI, values, ID_WHERE,
                    new String[] {String.valueOf(mItem.getDbId())});
        } else {
            noOfUpdates = mResolver.update(Items.CONTENT_URI, values, ONLINE_ID_WHERE,
                    new String[] {mItem.getOnlineId()});
        }
        return Result.newOk(noOfUpdates);
    }

    @Override
    public Result insertOrUpdate() {
        String onlineId = mItem.getOnlineId();
        if (onlineId == null || QueryUtils.getItemIdFromOnlineId(mResolver, onlineId) == -1L) {
            return insert();
        }
        return update();
    }

    @Override
    public Result delete() {
        int rowsDeleted = mResolver.delete(Items.CONTENT_URI, ONLINE_ID_WHERE,
                new String[] {mItem.getOnlineId()});
        return Result.newOk(rowsDeleted);
    }
}
