/*
 * Adds and removes recipients of one collection on the server, mirrors the changes in the local
 * provider, then stores the new recipient total on the collection row. compose first runs the
 * insert list through a POST transaction and then the delete list through a DELETE transaction,
 * both via executeContentOperation. That method slices a list into batches, sends each batch
 * through a ContentOperation's doOp and applies the returned users locally with its localOp. Each
 * side yields a row count, with 0 for no change and -1 for failure, and compose combines both
 * counts with the count given at construction.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.RecipientsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UsersPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeserializeException;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.PostRecipientsReader;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Result;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * An operation that modifies the recipients of a collection on the server.
 */
public class ModifyRecipientsOperation extends Operation {

    /**
     * Error codes in a 404 body that the delete path handles like a successful delete, so local
     * rows are still removed.
     */
    private static final String ERROR_RECIPIENT_NOT_FOUND = "404100";
    private static final String ERROR_COLLECTION_NOT_FOUND = "404102";
    /**
     * Sentinels for the counts returned by executeContentOperation and the local steps; any
     * positive value is a number of changed rows.
     */
    private static final int OPERATION_NO_CHANGE = 0;
    private static final int OPERATION_FAILED = -1;

    private final long mCollectionId;
    private final String mCollectionOnlineId;
    /**
     * Both lists must be non-null because their sizes are read; an empty list sends no request and
     * counts as no change.
     */
    private final List<String> mDeleteList;
    private final List<String> mInsertList;
    /**
     * Parses the error body of a 404 response in postDeleteRequest.
     */
    private final Deserializable mDeserializer;
    /**
     * Base for the new total; compose adds the inserted rows to it and subtracts the deleted ones.
     */
    private final int mRecipientsCountBefore;

    /**
     * Creates an operation.
     *
     * @param context The context.
     * @param collectionId The id of the collection to modify.
     * @param collectionOnlineId Collection id of the collection online.
     * @param deleteList Recipients to delete.
     * @param insertList Recipients to insert.
     * @param recipientsCountBefore the number of recipients that a collection has before this
     * modification
     */
    public ModifyRecipientsOperation(Context context, long collectionId, String collectionOnlineId,
            List<String> deleteList, List<String> insertList, int recipientsCountBefore) {
        super(context);
        mCollectionId = collectionId;
        mCollectionOnlineId = collectionOnlineId;
        mDeleteList = deleteList;
        mInsertList = insertList;
        mRecipientsCountBefore = recipientsCountBefore;
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public Result compose() {
        Result result;

        // Inserts run before deletes, and each side reuses its own transaction object across its
        // batches.
        RecipientsTransaction postRecipientsTransaction =
                new RecipientsTransaction(mContext, mCollectionOnlineId, HttpMethod.POST);
        int addedUsers = executeContentOperation(mInsertList, postRecipientsTransaction,
                new ContentOperation() {

                    @Override
                    public List<User> doOp(RecipientsTransaction transaction) {
                        return postAddRequest(transaction);
                    }

                    @Override
                    public int localOp(List<User> users) {
                        return insertLocally(users);
                    }
                });

        RecipientsTransaction deleteRecipientsTransaction =
                new RecipientsTransaction(mContext, mCollectionOnlineId, HttpMethod.DELETE);
        int deletedUsers = executeContentOperation(mDeleteList, deleteRecipientsTransaction,
                new ContentOperation() {
                    @Override
                    public List<User> doOp(RecipientsTransaction transaction) {
                        return postDeleteRequest(transaction);
                    }

                    @Override
                    public int localOp(List<User> users) {
                        return deleteLocally(users);
                    }
                });

        // Example: 5 recipients before, 3 inserted and 1 deleted store and return 7. Either side
        // failing, or neither side changing a row, gives a failed result and leaves the collection
        // row untouched.
        int totalRecipientCount = mRecipientsCountBefore;
        if (addedUsers == OPERATION_FAILED || deletedUsers == OPERATION_FAILED
                || (addedUsers <= OPERATION_NO_CHANGE && deletedUsers <= OPERATION_NO_CHANGE)) {
            result = Result.newFailed();
        } else {
            if (addedUsers > OPERATION_NO_CHANGE) {
                totalRecipientCount += addedUsers;
            }
            if (deletedUsers > OPERATION_NO_CHANGE) {
                totalRecipientCount -= deletedUsers;
            }
            ContentValues values = new ContentValues();
            values.put("total_recipient_count", totalRecipientCount);
            Uri uri = Uri.withAppendedPath(Collections.CONTENT_URI, String.valueOf(mCollectionId));
            mContext.getContentResolver().update(uri, values, null, null);
            result = Result.newOk(totalRecipientCount);
        }
        return result;
    }

    /**
     * Returns the users that a 200 body reports as added. A request exception, any other status or
     * an unreadable body gives null, which executeContentOperation skips without failing.
     */
    private List<User> postAddRequest(RecipientsTransaction transaction) {
        Response response = null;
        try {
            response = transaction.transact();
        } catch (RequestException e) {
            Logger.w("Got exception while inserting recipients on PlayMemories server", e);
        }

        if (response != null) {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // Clears the stored ETag entry keyed by this request's URL path after the
                    // server change.
                    EtagHelper.clearRequest(mContext.getContentResolver(), Uri.parse(
                            transaction.buildUrl()).getPath());
                    PostRecipientsReader insertRecipientsReader = new PostRecipientsReader();
                    try {
                        return insertRecipientsReader.read(response.getReader());
                    } catch (DeserializeException e) {
                        Logger.w(
                                "Got exception while parsing response when inserting recipients on PlayMemories server",
                                e);
                    }
                // A parse failure in the 200 case falls through to here and ends in null.
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * On a 200 no body is read, and the users are built from the delete addresses instead. A 404
     * whose body carries one of the two not-found codes is handled the same way. Other 404 codes,
     * parse failures, other statuses or a request exception give null.
     */
    private List<User> postDeleteRequest(RecipientsTransaction transaction) {
        Response response = null;
        try {
            response = transaction.transact();
        } catch (RequestException e) {
            Logger.w("Got exception while inserting recipients on PlayMemories server", e);
        }

        if (response != null) {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    EtagHelper.clearRequest(mContext.getContentResolver(), Uri.parse(
                            transaction.buildUrl()).getPath());
                    return createUserList();
                case HttpURLConnection.HTTP_NOT_FOUND:
                    EtagHelper.clearRequest(mContext.getContentResolver(), Uri.parse(
                            transaction.buildUrl()).getPath());
                    try {
                        ErrorResponse errorResponse = mDeserializer.fromJson(response
                                .getReader(), ErrorResponse.class);
                        String errorCode = errorResponse.getCode();
                        if (ERROR_RECIPIENT_NOT_FOUND.equals(errorCode)
                                || ERROR_COLLECTION_NOT_FOUND.equals(errorCode)) {
                            return createUserList();
                        }
                    } catch (DeserializeException e) {
                        Logger.e("Got exception modifying recipients", e);
                    }
            }
        }
        return null;
    }

    /**
     * Example: 7 targets with a batch size of 3 send the slices 0-3, 3-6 and 6-7 through the same
     * transaction. A null or empty doOp result adds nothing and the loop goes on. A localOp of -1
     * returns -1 at once, so later batches are never sent; otherwise the per-batch row counts are
     * summed.
     */
    private int executeContentOperation(List<String> targetList,
            RecipientsTransaction transaction, ContentOperation contentOperation) {
        int numberOfUsers = targetList.size();
        int affectedRows = OPERATION_NO_CHANGE;

        int batchSize = transaction.batchSize();
        for (int i = OPERATION_NO_CHANGE; i < numberOfUsers; i += batchSize) {
            int to = Math.min(i + batchSize, numberOfUsers);
            List<String> ids = targetList.subList(i, to);
            transaction.setRecipients(ids);

            List<User> recipients = contentOperation.doOp(transaction);

            if (recipients != null && recipients.size() > OPERATION_NO_CHANGE) {
                int rows = contentOperation.localOp(recipients);
                if (rows == OPERATION_FAILED) {
                    return OPERATION_FAILED;
                }
                affectedRows += rows;
            }
        }
        return affectedRows;
    }

    /**
     * User rows are inserted or updated before this collection's recipient links are written. If
     * the users step fails, no links are written and -1 is returned; otherwise the count from the
     * link insert is returned.
     */
    private int insertLocally(List<User> recipients) {
        ContentResolver contentResolver = mContext.getContentResolver();
        UsersPersister usersPersister = new UsersPersister(contentResolver, recipients);
        Result usersResult = usersPersister.insertOrUpdate();
        if (usersResult.isOk()) {
            RecipientsPersister recipientsPersister = new RecipientsPersister(contentResolver,
                    recipients, mCollectionId);
            Result result = recipientsPersister.insert();
            return result.getCount();
        } else {
            return OPERATION_FAILED;
        }
    }

    /**
     * Removes the links between these users and this collection, returning the deleted count, or
     * -1 when the persister reports failure.
     */
    private int deleteLocally(List<User> recipients) {
        RecipientsPersister persister = new RecipientsPersister(mContext.getContentResolver(),
                recipients, mCollectionId);
        Result result = persister.delete();
        if (result.isOk()) {
            return result.getCount();
        } else {
            return OPERATION_FAILED;
        }
    }

    /**
     * Builds one User per address in mDeleteList, with only the email set.
     */
    private List<User> createUserList() {
        List<User> userList = new ArrayList<User>(mDeleteList.size());
        for (String email : mDeleteList) {
            User user = new User().setEmail(email);
            userList.add(user);
        }
        return userList;
    }

    /**
     * doOp performs the server request for one batch and returns the affected users or null;
     * localOp applies them to the provider and returns a row count or -1.
     */
    private interface ContentOperation {
        List<User> doOp(RecipientsTransaction transaction);

        int localOp(List<User> recipients);
    }
}
