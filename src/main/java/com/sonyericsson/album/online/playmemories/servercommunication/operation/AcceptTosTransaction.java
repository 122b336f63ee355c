package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

/**
 * A transaction to accept ToS from the PlayMemories server.
 */
public class AcceptTosTransaction extends ServerTransaction {

    static final String TICKET = "ticket";
    private final String mTicket;
    private final Context mContext;

    /**
     * Creates a new AcceptTosTransaction.
     * @param context Application context.
     * @param tosTicket The ToS ticket to send to the server.
     */
    public AcceptTosTransaction(Context context, String tosTicket) {
        // The request is sent as a PUT.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context),
                HttpMethod.PUT));
        // Authentication is switched off on the creator this constructor just built, so it affects
        // this transaction only.
        mCreator.useAuthentication(false);
        mContext = context;
        mTicket = tosTicket;
    }

    @Override
    public String buildUrl() {
        RequestUriBuilder builder = new RequestUriBuilder(mContext).acceptTos();
        // The ticket goes into the accept-ToS URL as a query parameter named "ticket".
        builder.appendParameter(TICKET, mTicket);
        return builder.build();
    }

    /**
     * No server parameters are needed before this request can be sent.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }
}
