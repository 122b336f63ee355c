/*
 * Turns a JSON recipients response read from a stream into a list of User objects. The stream is
 * deserialized into a GetRecipientsResponse by the JsonDeserializer created in the constructor.
 * Each recipient entry is then copied into a new User, and only users that pass hasValidData are
 * kept.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetRecipientResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetRecipientsResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RecipientsReader implements ReadableUsers {
    /** Json deserializer */
    private final Deserializable mDeserializer;

    /** Constructor */
    public RecipientsReader() {
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public List<User> read(InputStreamReader input) throws IOException {
        GetRecipientsResponse receipientsResponse = mDeserializer.fromJson(input, GetRecipientsResponse.class);
        User next;
        List<User> users = new ArrayList<User>();
        // The returned list follows the order of the recipients in the response, minus any dropped
        // entries.
        for (GetRecipientResponse recipent : receipientsResponse.getReceipients()) {
            next = new User();
            next.setEmail(recipent.getEmail());
            next.setName(recipent.getFirstName(), recipent.getLastName());
            next.setOnlineId(recipent.getOnlineId());
            // Entries that fail hasValidData are dropped without notice, so the result can be
            // shorter than the response's recipient list, or empty.
            if (next.hasValidData()) {
                users.add(next);
            }
        }
        return users;
    }
}
