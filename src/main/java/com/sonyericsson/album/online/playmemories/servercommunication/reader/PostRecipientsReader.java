package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.PostRecipientsResponse;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parse the response of post recipients to a server.
 */
public class PostRecipientsReader {

    private final Deserializable mDeserializer;

    /**
     * Makes an instance of the {@link PostRecipientsReader}.
     */
    public PostRecipientsReader() {
        mDeserializer = new JsonDeserializer();
    }

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link java.util.List} of {@link User}.
     *
     * @param responseReader Reader used to read the json data.
     * @return A List of the recipients returned by the server.
     * @throws DeserializeException is thrown if an deserialize malfunction occurs.
     */
    public List<User> read(InputStreamReader responseReader) throws DeserializeException {
        // Only DeserializeException can come from the deserializer, and the reader is closed
        // either way.
        PostRecipientsResponse response = mDeserializer.fromJson(responseReader, PostRecipientsResponse.class);
        return createUserList(response.getRecipients());
    }

    /**
     * Parses all users in the String array to {@link User} in a list.
     * Only the email of each user is set.
     *
     * @param recipients The String array of users to be transformed into a {@link List} of {@link User}
     * @return The {@link List} of users, empty if there are no recipients
     */
    private List<User> createUserList(String[] recipients) {
        List<User> result;
        // A response without recipients gives null here, which becomes an empty list so callers
        // never get null.
        if (recipients != null) {
            int count = recipients.length;
            result = new ArrayList<User>(count);

            for (int i = 0; i < count; i++) {
                // Only the email is known for each recipient, and other User fields stay unset.
                User newUser = new User().setEmail(recipients[i]);
                result.add(newUser);
            }
        } else {
            // This empty list is immutable, so callers must not add to it.
            result = Collections.emptyList();
        }
        return result;
    }
}
