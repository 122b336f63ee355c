package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * A class that is used in the response for add recipients to a collection.
 */
public class PostRecipientsResponse {

    @SerializedName("added_recipients")
    private String[] mAddedRecipients;

    /** Returns all the IDs on the new recipients.
     *
     * @return a copy of the recipient IDs, or null if none were given
     */
    public String[] getRecipients() {
        // Cloning keeps callers from changing the stored array. A missing key gives null, not an
        // empty array.
        return mAddedRecipients != null ? mAddedRecipients.clone() : null;
    }

}
