/*
 * Turns a user-profile JSON response into an AccountUser. The response is deserialized once, then
 * its personal fields are copied onto a new User and its account-level fields onto the AccountUser
 * that wraps it.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.PlayMemoriesDateUtil;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetUserMeResponse;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read the AccountUser object from the server response. Keeps track of the user and the users account.
 */
public class AccountUserReader implements ReadableAccountUser {

    /**
     * Always a JsonDeserializer, which closes the reader after parsing, so each stream can be read
     * only once.
     */
    private final Deserializable mDeserializer;

    public AccountUserReader() {
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public AccountUser read(InputStreamReader responseReader) throws IOException {
        // A parse failure surfaces as DeserializeException, which is an IOException, so it passes
        // through the declared throws clause.
        GetUserMeResponse response = mDeserializer.fromJson(responseReader,
                GetUserMeResponse.class);
        User user = new User();
        user.setAccountStatus(response.getAccountStatus());
        user.setAccountType(response.getAccountType());
        // The avatar timestamp arrives as a string and is turned into a date here. The flag true
        // is passed unchanged to the date helper.
        user.setAvatarDateUpdated(
                PlayMemoriesDateUtil.parseDateSilently(response.getAvatarDateUpdated(), true));
        user.setEmail(response.getEmail());
        user.setName(response.getFirstName(), response.getLastName());
        user.setCountryCode(response.getCountryCode());
        user.setLanguageCode(response.getLanguageCode());
        user.setOnlineId(response.getOnlineId());
        // Content threshold, sync type and storage values are set on the AccountUser wrapper, not
        // on User.
        AccountUser accountUser = new AccountUser();
        accountUser.setUser(user);
        accountUser.setContentThreshold(response.getContentThreshold());
        accountUser.setSyncType(response.getSyncType());
        accountUser.setStorageLimit(response.getStorageLimit());
        accountUser.setStorageSize(response.getStorageSize());
        return accountUser;
    }
}
