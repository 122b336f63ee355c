package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

import java.util.List;

/**
 * Transactional call to update the recipients list of a collection at the PlayMemories server.
 */
public class RecipientsTransaction extends ServerTransaction {

    static final String RECIPIENTS_LIST = "recipients";
    /**
     * This overrides the default batch size of 100 in ServerTransaction with a smaller limit for
     * recipients.
     */
    private static int BATCH_SIZE = 20;

    private final String mCollectionOnlineId;
    private List<String> mRecipientList;

    /**
     * Creates a new transaction to update the recipients list of a remote collection to the server.
     *
     * @param context Application Context.
     * @param onlineId The online id of the collection to update.
     * @param method The HTTP method to use for the request.
     */
    public RecipientsTransaction(Context context, String onlineId, HttpMethod method) {
        // The caller chooses the HTTP method. The URL is built the same way whatever the method
        // is.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), method));
        mCollectionOnlineId = onlineId;
    }

    /**
     * Sets the list of recipients to update.
     * @param recipients a list of recipients.
     */
    public void setRecipients(List<String> recipients) {
        mRecipientList = recipients;
    }

    /**
     * setRecipients must be called before transact. The recipients are joined into one
     * comma-separated value, for example "a,b".
     */
    @Override
    public String buildUrl() {
        return new RequestUriBuilder(mContext).
                recipients(mCollectionOnlineId).
                appendParameter(RECIPIENTS_LIST, TextUtils.join(",", mRecipientList)).build();
    }

    @Override
    protected int batchSize() {
        return BATCH_SIZE;
    }

    /**
     * No check is made on the recipient list, so a missing list is not caught here.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }

}
