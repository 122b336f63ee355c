/*
 * Converts a JSON user response read from a stream into a User. The stream is deserialized into a
 * GetUserResponse, and its online id, first and last name, language, country, account type and
 * status are copied onto a new User. Unlike the recipients reader, no validity check is applied,
 * so the User is returned whatever its contents.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetUserResponse;

import java.io.IOException;
import java.io.InputStreamReader;

public class UsersReader implements ReadableUser {
    /** Json deserializer */
    private final Deserializable mDeserializer;

    /** Constructor */
    public UsersReader() {
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public User read(InputStreamReader input) throws IOException {
        GetUserResponse userResponse = mDeserializer.fromJson(input, GetUserResponse.class);
        User user = new User();
        user.setOnlineId(userResponse.getOnlineId());
        user.setName(userResponse.getFirstName(), userResponse.getLastName());
        user.setLanguageCode(userResponse.getLanguageCode());
        user.setCountryCode(userResponse.getCountryCode());
        user.setAccountType(userResponse.getAccountType());
        user.setAccountStatus(userResponse.getAccountStatus());
        return user;
    }
}
