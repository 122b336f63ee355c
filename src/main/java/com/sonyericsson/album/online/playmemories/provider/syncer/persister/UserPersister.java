/*
 * Writes one User to the users table and keeps the user's database id in step with its row.
 * insertOrUpdate looks the user up by online id or email and then calls insert or update. insert
 * stores the id parsed from the new row's uri, and update and delete address the row by that id.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.Users;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.UserMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * A Persister for inserting or updating a single user.
 */
public class UserPersister extends Persister {
    private final User mUser;

    /**
     * Creates a new UserPersister.
     * @param resolver the ContentResolver to use during the insert
     * @param user the User to persist
     */
    public UserPersister(final ContentResolver resolver, final User user) {
        super(resolver);
        mUser = user;
    }

    @Override
    public Result insertOrUpdate() {
        Result result;

        // The lookup returns -1 when no row matches; storing the found id first lets update skip
        // its own lookup.
        long id = QueryUtils.getUserId(mResolver, mUser);
        if (id == -1) {
            result = insert();
        } else {
            mUser.setDbId(id);
            result = update();
        }
        return result;
    }

    @Override
    public Result insert() {
        ContentValues values = new UserMapper(mUser).toContentValues();
        // With no mapped values nothing is inserted and the result is failed, the same as when the
        // resolver returns a null uri.
        if (values.size() > 0) {
            Uri uri = mResolver.insert(Users.CONTENT_URI, values);
            if (uri != null) {
                long id = ContentUris.parseId(uri);
                mUser.setDbId(id);
                return Result.newOk(1, uri);
            }
        }
        return Result.newFailed();
    }

    @Override
    public Result update() {
        Long id = mUser.getDbId();
        // Without a stored id, the row is fetched through QueryFacade and its id is reused; the
        // update then targets that row's uri, so no selection is passed.
        if (id == null) {
            id = QueryFacade.getUser(mResolver, mUser).getDbId();
            mUser.setDbId(id);
        }

        int num = 0;
        ContentValues values = new UserMapper(mUser).toContentValues();
        if (values.size() > 0) {
            Uri uri = ContentUris.withAppendedId(Users.CONTENT_URI, id);
            num = mResolver.update(uri, values, null, null);
        }
        return Result.newOk(num);
    }

    @Override
    public Result delete() {
        // The user must already carry a database id, for example after insert or insertOrUpdate,
        // because the id is unboxed to a long here.
        Uri uri = ContentUris.withAppendedId(Users.CONTENT_URI, mUser.getDbId());
        int noOfDeletion = mResolver.delete(uri, null, null);
        return Result.newOk(noOfDeletion);
    }
}
