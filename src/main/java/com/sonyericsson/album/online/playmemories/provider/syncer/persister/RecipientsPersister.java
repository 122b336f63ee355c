/*
 * Links users to one collection as recipients through batched provider operations. insert finds
 * each user's database id, skips pairs already stored and queues an insert for the rest. delete
 * queues one delete per user, matched on collection id and user id. Both apply the BatchApplyer
 * for the PlayMemories authority once, after the loop, and return its row count as an ok Result.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Recipients;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.RecipientsMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.List;

/**
 * A persister that will insert a list of Recipients in the database.
 */
public class RecipientsPersister extends Persister {

    /**
     * The existence check and the delete both use this selection, so they address the same pair;
     * the collection id fills the first placeholder and the user id the second.
     */
    private static final String RECIPIENTS_SELECTION = "collection_id = ? AND user_id = ?";

    private final List<User> mUsers;
    private final long mCollectionId;

    /**
     * Creates a new RecipientsPersister.
     * @param resolver the ContentResolver to use during batch operations
     * @param users the users to add as recipients
     * @param collectionId the collection to add as a recipient to the users
     */
    public RecipientsPersister(final ContentResolver resolver, final List<User> users, final long collectionId) {
        super(resolver);
        mUsers = users;
        mCollectionId = collectionId;
    }

    @Override
    public Result insert() {
        int insertedRows = 0;
        BatchApplyer applyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        ContentValues values;

        for (User user : mUsers) {
            // A null or -1 id means the user has no known database id. The lookup searches by
            // online id when that is non-empty, otherwise by email, and still yields -1 when no
            // row matches, which the precondition then rejects before any operation is queued.
            Long userId = user.getDbId();
            if (userId == null || userId == -1) {
                userId = QueryUtils.getUserId(mResolver, user);
                Preconditions.checkArgument(userId != -1, "User ID cannot be unknown, userId [" + userId + "]");
            }

            // A pair already in the database produces no operation and does not count toward the
            // returned rows.
            if (!existsRecipients(mResolver, mCollectionId, userId)) {
                values = new RecipientsMapper(mCollectionId, userId).toContentValues();
                applyer.add(ContentProviderOperation.newInsert(Recipients.CONTENT_URI)
                        .withValues(values)
                        .build());
            }
        }
        // An empty batch is not applied, so the result is ok with 0 rows, for example when every
        // pair already exists.
        if (!applyer.isEmpty()) {
            insertedRows = applyer.apply(mResolver);
        }

        return Result.newOk(insertedRows);
    }

    @Override
    public Result delete() {
        int deletedRows = 0;
        BatchApplyer applyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);

        for (User user : mUsers) {
            // The stored row supplies the database id even when the given user object has none.
            User persistedUser = QueryFacade.getUser(mResolver, user); // It is assumed that this user already exists
            String[] selectionArgs = {
                    String.valueOf(mCollectionId), String.valueOf(persistedUser.getDbId())
            };
            applyer.add(ContentProviderOperation.newDelete(Recipients.CONTENT_URI)
                    .withSelection(RECIPIENTS_SELECTION, selectionArgs)
                    .build());
        }

        if (!applyer.isEmpty()) {
            deletedRows = applyer.apply(mResolver);
        }

        return Result.newOk(deletedRows);
    }

    /**
     * Only counts the rows for the pair, so the projection is null; a null cursor counts as not
     * found.
     */
    private static boolean existsRecipients(final ContentResolver resolver,
            final long collectionId, final long userId) {
        boolean recipientsFound = false;
        String[] selectionArgs = {
                String.valueOf(collectionId), String.valueOf(userId)
        };
        Cursor cursor = QueryWrapper.query(resolver, Recipients.CONTENT_URI, null, RECIPIENTS_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                recipientsFound = count > 0;
            } finally {
                cursor.close();
            }
        }
        return recipientsFound;
    }
}
