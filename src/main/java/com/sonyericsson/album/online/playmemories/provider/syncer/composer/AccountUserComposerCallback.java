package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.AccountUserPersister;
import com.sonyericsson.album.provider.Result;

/**
 * Persist the downloaded {@link AccountUser} in the data base.
 */
public class AccountUserComposerCallback implements AccountUserComposer.Callback {

    private final ContentResolver mResolver;


    /**
     * Constructor.
     *
     * @param resolver the {@link ContentResolver}.
     */
    public AccountUserComposerCallback(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public Result onAccountUserCreated(AccountUser accountUser) {
        // Must run before the persist, because it compares against the stored user that the insert
        // would overwrite.
        handleNewAccountUser(accountUser);
        // The downloaded user's db id is forced to 0 before it is handed to the persister.
        accountUser.getUser().setDbId(0L);
        AccountUserPersister persister = new AccountUserPersister(mResolver, accountUser);
        Result result = persister.insertOrUpdate();
        // Exactly one account user is expected per call.
        ComposeUtils.printInsertResults(result.getCount(), 1, "account user");
        return result;
    }

    /**
     * Handle the {@link AccountUser} change event. For simplicity all contents in the database will be cleared when the user has been changed.
     *
     * @param accountUser the new {@link AccountUser}.
     */
    private void handleNewAccountUser(AccountUser accountUser) {
        AccountUser currentAccountUser = QueryFacade.getAccountUser(mResolver);
        User user = currentAccountUser.getUser();
        // Stays empty when no user is stored. An empty id skips the wipe, so a first sign-in
        // clears nothing.
        String onlineId = "";
        if (user != null) {
            onlineId = user.getOnlineId();
        }
        if (!TextUtils.isEmpty(onlineId) && !onlineId.equals(accountUser.getUser().getOnlineId())) {
            // Deletes everything under the provider's root URI, not only the account user.
            int result = mResolver.delete(PlayMemoriesProvider.CONTENT_URI, null, null);
            Logger.w("The account user has changed! Cleared database (" + result + " rows)");
        }
    }

}
