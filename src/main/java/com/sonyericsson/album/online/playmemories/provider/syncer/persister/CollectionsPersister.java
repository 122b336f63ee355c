package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Used when persisting a List of {@link Collection}s, one {@link CollectionPersister} each.
 */
public class CollectionsPersister extends Persister {

    private final List<Collection> mCollections;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param collections the collections
     */
    public CollectionsPersister(final ContentResolver resolver, final List<Collection> collections) {
        super(resolver);
        mCollections = collections;
    }

    @Override
    public Result insert() {
        int count = 0;
        for (Collection collection : mCollections) {
            count += new CollectionPersister(mResolver, collection).insert().getCount();
        }
        return Result.newOk(count);
    }

    /**
     * Inserts new collections and updates stored ones; the count is the rows written.
     */
    @Override
    public Result insertOrUpdate() {
        int count = 0;
        for (Collection collection : mCollections) {
            count += new CollectionPersister(mResolver, collection).insertOrUpdate().getCount();
        }
        return Result.newOk(count);
    }

    @Override
    public Result delete() {
        int count = 0;
        for (Collection collection : mCollections) {
            count += new CollectionPersister(mResolver, collection).delete().getCount();
        }
        return Result.newOk(count);
    }
}
