/*
 * Stores one collection in the collections table, keyed by its online id. insertOrUpdate looks up
 * an existing row by that online id. It inserts when there is no online id or no match, and
 * otherwise updates the rows with that online id. Before writing, resolveUserId links the
 * collection to its owner's local user id when none is set, looking it up from the owner's online
 * id. Insert writes the new row id back into the Collection.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.CollectionMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * Persister for a Collection object.
 */
public class CollectionPersister extends Persister {

    private static final String ONLINE_ID_WHERE = "collection_online_id = ?";

    private static final String[] ID_PROJECTION = { Collections.withName("_id") };
    private final Collection mCollection;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param collection The container object for the collection that is going to be persisted
     */
    public CollectionPersister(final ContentResolver resolver, final Collection collection) {
        super(resolver);
        mCollection = collection;
    }

    @Override
    public Result insert() {
        resolveUserId();
        ContentValues values = new CollectionMapper(mCollection).toContentValues();
        Uri uri = mResolver.insert(Collections.CONTENT_URI, values);
        Result result;
        // A null URI means the provider rejected the insert, and the collection's database id is
        // left as it was.
        if (uri == null) {
            result =  Result.newFailed();
        } else {
            long collectionId = ContentUris.parseId(uri);
            mCollection.setDbId(collectionId);
            result =  Result.newOk(1, uri);
        }
        return result;
    }

    private void resolveUserId() {
        Long userId = mCollection.getUserId();
        // Resolves only when the id is unset or holds the -1 marker, so an already linked
        // collection keeps its user.
        if (userId == null || userId.longValue() == -1L) {
            String ownerId = mCollection.getOwnerOnlineId();
            userId = QueryUtils.getUserId(mResolver, ownerId);
            // When the owner is not stored yet the lookup gives -1, and the collection is left
            // unlinked rather than being set to -1.
            if (userId.longValue() != -1L) {
                mCollection.setUserId(userId);
            }
        }
    }

    /**
     * With an owner, the user id is resolved as in insert, so a collection stored before its owner
     * is linked once the owner is stored.
     */
    @Override
    public Result update() {
        if (mCollection.getOwnerOnlineId() != null) {
            resolveUserId();
        }
        ContentValues values = new CollectionMapper(mCollection).toContentValues();
        String[] selectionArgs = {
                mCollection.getOnlineId()
        };
        int noOfUpdates = mResolver.update(Collections.CONTENT_URI,
                values, ONLINE_ID_WHERE, selectionArgs);
        return Result.newOk(noOfUpdates);
    }

    @Override
    public Result insertOrUpdate() {
        String onlineId = mCollection.getOnlineId();
        // Example: online id abc with no matching row makes getId return -1 and leads to an
        // insert; with a stored row, every row whose collection_online_id is abc is updated.
        return (onlineId == null || onlineId != null && getId(mResolver, onlineId) == -1) ? insert() : update();
    }

    @Override
    public Result delete() {
        String[] selectionArgs = {
            mCollection.getOnlineId()
        };
        int rowsDeleted = mResolver.delete(Collections.CONTENT_URI, ONLINE_ID_WHERE, selectionArgs);
        // Returns ok even when no row matched, with a count of 0.
        return Result.newOk(rowsDeleted);
    }

    private static long getId(final ContentResolver resolver, final String onlineId) {
        String[] selectionArgs = {
                onlineId
        };
        final Cursor c = QueryWrapper.query(resolver, Collections.CONTENT_URI,
                ID_PROJECTION, ONLINE_ID_WHERE, selectionArgs);
        if (null != c) {
            try {
                // Only the first matching row is read; no match, or a null cursor, falls through
                // to -1.
                if (c.moveToFirst()) {
                    final int ix = c.getColumnIndex("_id");
                    return c.getLong(ix);
                }
            } finally {
                c.close();
            }
        }
        return -1L;
    }

}
