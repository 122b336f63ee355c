/*
 * Stores and supplies the library sync's last updated date on the account user row through the
 * content resolver. Both methods re-read the account user on every call, so each one sees whatever
 * was persisted last.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.AccountUserPersister;
import com.sonyericsson.album.provider.Result;

/**
 * Callback implementation for {@link LibraryComposer}.
 */
public class LibraryComposerDateCallback implements LibraryComposer.DateCallback {
    private final ContentResolver mResolver;

    /**
     * Creates a new LibraryComposerDateCallback instance.
     *
     * @param resolver the resolver.
     */
    public LibraryComposerDateCallback(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public String onGetLastUpdatedDate() {
        AccountUser accountUser = QueryFacade.getAccountUser(mResolver);
        String lastUpdatedDate = accountUser.getItemsLastUpdatedDate();
        Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Using this last updated date: " + lastUpdatedDate);
        // A missing date becomes an empty string. LibraryComposer then leaves out the
        // updated_since parameter and requests items from the first page with no date limit.
        return lastUpdatedDate == null ? "" : lastUpdatedDate;
    }

    @Override
    public boolean onLastUpdatedDateChanged(String date) {
        Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Setting last updated date to: " + date);
        // The account user is read again and the new date is set on it, which chains and returns
        // the user that the persister writes back.
        AccountUser user = QueryFacade.getAccountUser(mResolver).setItemsLastUpdatedDate(date);

        AccountUserPersister persister = new AccountUserPersister(mResolver, user);
        Result result = persister.update();
        // Success is logged only when exactly one row was updated, but the return value depends
        // only on isOk, so an update that changed zero rows still returns true.
        if (result.isOk() && result.getCount() == 1) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Persisted new last updated date: " + date);
        } else {
            Logger.w("Was not able to persist new last updated date: " + date);
        }
        return result.isOk();
    }
}
