/*
 * Persists each user that UserComposer downloads by handing it to UserPersister, then logs how
 * many rows were written against the one user expected.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.provider.Result;

/**
 * Callback for UserComposer.
 */
public class UserComposerCallback implements UserComposer.Callback {

    private static final String[] PROJECTION = {
        "_id",
        "user_online_id"
    };

    private static final String SELECTION_ID = "_id=?";
    private static final String SELECTION_INVALID_USER_ID = "user_id = -1";
    private final ContentResolver mResolver;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when attempting to insert/update
     */
    public UserComposerCallback(final ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public Result onUserCreated(final User user) {
        // The Result is returned unchanged so UserComposer can append it and persist the response
        // etag only while the combined result stays ok.
        final Result result = new UserPersister(mResolver, user).insertOrUpdate();
        ComposeUtils.printInsertResults(result.getCount(), 1, "user");
        return result;
    }
}
