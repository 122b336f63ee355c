/*
 * Builds an unauthenticated POST request that logs in to the PlayMemories server with a
 * single-sign-on ticket. The constructor sets up the response creator, and buildUrl adds the
 * ticket and a true/false detail flag as parameters on the login-by-ticket URI.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

/**
 * Does login to PlayMemories server by ticket (SSO).
 */
public class SsoLoginTransaction extends ServerTransaction {
    private static final String TICKET = "ticket";

    private static final String DETAIL = "detail";

    private final Context mContext;

    private final String mTicket;

    private final boolean mDetail;

    /**
     * Constructor.
     * @param context Context.
     * @param ticket Login ticket.
     * @param useDetailedErrorCode If true, detailed error codes are requested.
     */
    public SsoLoginTransaction(Context context, String ticket, boolean useDetailedErrorCode) {
        super(context, new HttpResponseCreator(context, HttpStackFactory
                .newStack(context),
                HttpMethod.POST));
        // Authentication is turned off on the creator for this request, so the login relies only
        // on the ticket parameter carried in the URL.
        mCreator.useAuthentication(false);
        mContext = context;
        mTicket = ticket;
        mDetail = useDetailedErrorCode;
    }

    @Override
    public boolean hasRequiredServerParams() {
        // The ticket and flag are supplied through the constructor, so no further server
        // parameters are checked and this returns true unconditionally.
        return true;
    }

    @Override
    public String buildUrl() {
        return new RequestUriBuilder(mContext)
                .loginByTicket()
                .appendParameter(TICKET, mTicket)
                .appendParameter(DETAIL, mDetail ? "true" : "false")
                .build();
    }
}
