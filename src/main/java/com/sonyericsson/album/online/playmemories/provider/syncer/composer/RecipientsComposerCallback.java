/*
 * Stores recipients fetched by RecipientsComposer and, at the end of a run, removes stored
 * recipients the server no longer listed. Each page is persisted first as users and then as
 * collection recipients, and the database ids of those users are collected per collection in mMap.
 * Collections answered with not-modified go into mIgnoreSet. onFinish compares every collection in
 * mMap with its stored recipient rows and batch-deletes the missing ones, while onCancel discards
 * the gathered ids without deleting. Both clear and null mMap, so an instance serves a single run.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Recipients;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.RecipientsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UsersPersister;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callback that is executed by a RecipientsComposer.
 * Handles the post processing that has to be done with
 * saved granted accesses.
 */
public class RecipientsComposerCallback implements RecipientsComposer.Callback {

    /**
     * Matches recipient rows by collection id for the delta query.
     */
    private static final String SELECTION_COLLECTION_ID = "collection_id=?";
    private static final String[] PROJECTION_RECIPIENTS = {
            "user_id",
            "collection_id"
    };
    /**
     * Matches one collection and user pair for each delete.
     */
    private static final String SELECTION_RECIPIENTS = "collection_id=? AND user_id=?";
    private final ContentResolver mResolver;
    /**
     * Maps a collection id to the database ids of the users the server returned for it during this
     * run, across all pages.
     */
    private Map<Long, List<Long>> mMap;
    /**
     * Collections the server reported as not modified; their stored recipients are never counted
     * as missing. reset does not clear it.
     */
    private final Set<Long> mIgnoreSet;

    /**
     * Instantiates this class.
     *
     * @param resolver The ContentResolver.
     */
    public RecipientsComposerCallback(final ContentResolver resolver) {
        mResolver = resolver;
        mMap = new HashMap<>();
        mIgnoreSet = new HashSet<>();
    }

    @Override
    public Result onRecipientsCreated(final List<User> recipients, final long collectionId) {
        Result usersResult = new UsersPersister(mResolver, recipients).insertOrUpdate();
        ComposeUtils.printInsertResults(usersResult.getCount(), recipients.size(), "user");
        Result result = Result.newFailed();
        // Recipient links are written only after their users were stored; a failed user insert
        // returns a failed result and the page is not added to mMap.
        if (usersResult.isOk()) {
            result = new RecipientsPersister(
                    mResolver,
                    recipients,
                    collectionId).insert();
            ComposeUtils.printInsertResults(result.getCount(), recipients.size(), "recipient(s)");
            // Runs even when the recipient insert fails, so the page's users still count as
            // present.
            addToMap(collectionId, recipients);
        }
        return result;
    }

    @Override
    public void onNotModified(long collectionId) {
        mIgnoreSet.add(collectionId);
    }

    @Override
    public void onFinish() {
        // Pruning happens only on a completed run, and it must come first because reset drops the
        // map that deleteDelta reads.
        deleteDelta();
        reset();
    }

    @Override
    public void onCancel() {
        reset();
    }

    private void reset() {
        mMap.clear();
        mMap = null;
    }

    private void addToMap(final long collectionId, final List<User> users) {
        // Pages of one collection accumulate in one list. An empty page still creates an entry,
        // which marks every stored recipient of that collection as missing.
        if (!mMap.containsKey(collectionId)) {
            mMap.put(collectionId, new ArrayList<Long>());
        }
        List<Long> idList = mMap.get(collectionId);
        for (User user : users) {
            // Looks up each user again to get its database id, one query per user.
            User persistedUser = QueryFacade.getUser(mResolver, user);
            idList.add(persistedUser.getDbId());
        }
    }

    private void deleteDelta() {
        for (Map.Entry<Long, List<Long>> recipients : mMap.entrySet()) {
            final long collectionId = recipients.getKey();
            // Example: the stored recipients of collection 7 are users 1, 2 and 3 and the run
            // returned 1 and 3, so the delta is [2] and only that row is deleted.
            final List<Long> userIds = getDelta(collectionId, recipients.getValue());
            if (!userIds.isEmpty()) {
                delete(collectionId, userIds);
            }
        }
    }

    /*
     * Find the Recipients that does not exist when fetching users who has grant accesses.
     */
    private List<Long> getDelta(final long collectionId, final List<Long> userIds) {
        String[] selectionArgs = {
                String.valueOf(collectionId)
        };
        final Cursor cursor = QueryWrapper.query(mResolver, Recipients.CONTENT_URI,
                PROJECTION_RECIPIENTS, SELECTION_COLLECTION_ID, selectionArgs);
        List<Long> delta;
        if (cursor != null) {
            try {
                // An empty or null cursor falls through to an empty immutable list, so deleteDelta
                // skips the delete.
                if (cursor.getCount() > 0) {
                    delta = new ArrayList<>();
                    final int userIdIx = cursor.getColumnIndexOrThrow("user_id");
                    final int collectionIdIx = cursor.getColumnIndexOrThrow("collection_id");
                    while (cursor.moveToNext()) {
                        // The query selects a single collection id, so this check skips every row
                        // when that collection is in mIgnoreSet.
                        if (!mIgnoreSet.contains(cursor.getLong(collectionIdIx))) {
                            long userId = cursor.getLong(userIdIx);
                            // List contains is a linear scan over the returned ids for each stored
                            // row.
                            if (!userIds.contains(userId)) {
                                delta.add(userId);
                            }
                        }
                    }
                    return delta;
                }
            } finally {
                cursor.close();
            }
        }
        delta = Collections.emptyList();
        return delta;
    }

    /**
     * Builds one delete per user and applies them as one batch under the provider authority. The
     * count in the result is the value returned by apply, and deleteDelta does not use this
     * result.
     */
    private Result delete(final long collectionId, final List<Long> userIds) {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (long userId : userIds) {
            ba.add(getDeleteOperation(collectionId, userId));
        }

        int noOfPersists = 0;
        if (!ba.isEmpty()) {
            noOfPersists = ba.apply(mResolver);
        }

        Result result = Result.newOk(noOfPersists);
        ComposeUtils.printDeleteResults(result.getCount(), userIds.size(), "recipient(s)");
        return result;
    }

    private ContentProviderOperation getDeleteOperation(final long collectionId,
            final long userId) {
        String[] selectionArgs = {
                String.valueOf(collectionId),
                String.valueOf(userId)
        };
        // Each delete is restricted to the rows of one collection and user pair.
        return ContentProviderOperation.newDelete(Recipients.CONTENT_URI)
                .withSelection(SELECTION_RECIPIENTS, selectionArgs)
                .build();
    }
}
