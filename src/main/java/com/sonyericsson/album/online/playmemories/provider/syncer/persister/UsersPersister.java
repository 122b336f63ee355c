/*
 * Persists a list of users in a single batch. Each method turns every user into zero or one
 * provider operation, collects them in a BatchApplyer for the PlayMemories authority and hands it
 * to applyBatch. insert queues an insert per user, and update queues updates by database id.
 * insertOrUpdate compares each user with its stored row to choose insert, update or nothing.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Users;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.UserMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * A Persister for inserting or updating users in batch.
 */
public class UsersPersister extends Persister {

    private final List<User> mUsers;

    /**
     * Creates a new UsersPersister that will persist a number of users to the database.
     * @param resolver the ContentResolver to use during the batch operations
     * @param users the users to persist
     */
    public UsersPersister(final ContentResolver resolver, final List<User> users) {
        super(resolver);
        mUsers = users;
    }

    @Override
    public Result insert() {
        BatchApplyer applyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        // No existence check is made, so every user in the list yields an insert operation.
        for (User user : mUsers) {
            applyer.add(getInsertOperation(user));
        }
        return applyBatch(applyer);
    }

    @Override
    public Result update() {
        BatchApplyer applyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (User user : mUsers) {
            Long dbId = user.getDbId();
            // A user without an id is looked up in the database; if the stored row has no id
            // either, the user is left out of the batch instead of failing it.
            if (dbId == null) {
                dbId = QueryFacade.getUser(mResolver, user).getDbId();
            }
            if (dbId != null) {
                applyer.add(getUpdateOperation(user, dbId));
            }
        }
        return applyBatch(applyer);
    }

    @Override
    public Result insertOrUpdate() {
        BatchApplyer applyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (User user : mUsers) {
            // The stored counterpart decides the branch: with no database id the user is treated
            // as new, otherwise an update is queued only when PersistUtils reports a changed
            // field.
            User persisted = QueryFacade.getUser(mResolver, user);
            if (!persisted.hasDbId()) {
                applyer.add(getInsertOperation(user));
            } else if (PersistUtils.hasUpdatedValues(user, persisted)) {
                applyer.add(getUpdateOperation(user, persisted.getDbId()));
            } //else nothing to do
        }
        return applyBatch(applyer);
    }

    /**
     * The row is addressed by appending its id to the users uri, so no selection arguments are
     * needed.
     */
    private ContentProviderOperation getUpdateOperation(final User user, final long dbId) {
        ContentValues values = new UserMapper(user).toContentValues();
        Uri uri = ContentUris.withAppendedId(Users.CONTENT_URI, dbId);
        return ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .build();
    }

    private ContentProviderOperation getInsertOperation(final User user) {
        ContentValues values = new UserMapper(user).toContentValues();
        return ContentProviderOperation.newInsert(Users.CONTENT_URI)
                .withValues(values)
                .build();
    }

}
