/*
 * Stores the signed-in account user and its linked user row in the content provider.
 * insertOrUpdate compares the object with the stored account user from QueryFacade. An equal one
 * counts as one row and nothing is written. A stored one with a database id is updated in place
 * under that id. Otherwise a new row is inserted. Insert and update both write the linked User
 * through UserPersister first, and touch the account-user table only if that step succeeds.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.AccountUsers;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.AccountUserMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for AccountUser. Used for adding an Account User to the provider database
 */
public class AccountUserPersister extends Persister {

    private static final String ACCOUNT_USERS_ID_WHERE = "_id=?";

    private final AccountUser mAccountUser;

    /**
     * Creates this object.
     * @param resolver content resolver to use when attempting to insert to the provider
     * @param accountUser the AccountUser to persist
     */
    public AccountUserPersister(final ContentResolver resolver, final AccountUser accountUser) {
        super(resolver);
        mAccountUser = accountUser;
    }

    @Override
    public Result insertOrUpdate() {
        Result result;
        AccountUser accountUser = QueryFacade.getAccountUser(mResolver);
        if (mAccountUser.equals(accountUser)) {
            result = Result.newOk(1);
        } else if (accountUser.hasDbId()) {
            // Copies the stored row's id onto the new object, because update() writes only when
            // mAccountUser has a database id.
            mAccountUser.setDbId(accountUser.getDbId());
            result = update();
        } else {
            result = insert();
        }
        return result;
    }

    @Override
    public Result insert() {
        Result result = Result.newOk();
        User user = mAccountUser.getUser();
        // Without a user the user insert is skipped and the result stays ok, so only the
        // account-user row is written.
        if (user != null) {
            result = new UserPersister(mResolver, user).insert();
        }
        if (result.isOk()) {
            ContentValues values = new AccountUserMapper(mAccountUser).toContentValues();
            Uri uri = mResolver.insert(AccountUsers.CONTENT_URI, values);
            if (uri != null) {
                return Result.newOk(1, uri);
            }
        }

        // Reached when the user insert failed or the provider returned no URI for the new row.
        return Result.newFailed();
    }

    @Override
    public Result update() {
        // Starts as failed, so a failed user update, or an object without a database id, returns
        // failure without touching the table.
        Result accountUserUpdateResult = Result.newFailed();
        Result userUpdateResult = Result.newOk();

        User user = mAccountUser.getUser();
        if (user != null) {
            userUpdateResult = new UserPersister(mResolver, user).update();
        }

        if (userUpdateResult.isOk() && mAccountUser.hasDbId()) {
            String[] selectionArgs = {
                String.valueOf(mAccountUser.getDbId())
            };
            ContentValues values = new AccountUserMapper(mAccountUser).toContentValues();
            int noOfUpdates = mResolver.update(AccountUsers.CONTENT_URI, values, ACCOUNT_USERS_ID_WHERE, selectionArgs);
            // The count is the provider's updated-row count; zero still gives an ok result.
            accountUserUpdateResult = Result.newOk(noOfUpdates);
        }

        return accountUserUpdateResult;
    }

    @Override
    public Result delete() {
        return new UserPersister(mResolver, mAccountUser.getUser()).delete();
    }
}
