/*
 * Exchanges an SSO ticket for a PlayMemories access token. compose sends one SsoLoginTransaction
 * and branches on the HTTP status. On 200 it deserializes a LoginByTicketResponse and passes the
 * token, its type and its expiry to PlayMemoriesAuthManager. On 401 it deserializes an
 * ErrorResponse and records it through setError. Every other outcome, including a failed request
 * or an unparsable success body, returns a failed Result.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeserializeException;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.LoginByTicketResponse;
import com.sonyericsson.album.provider.Result;

import java.net.HttpURLConnection;

/**
 * Operation that tries logging in to PlayMemories services.
 */
public class SsoLoginOperation extends Operation {

    /**
     * Passed to SsoLoginTransaction as its third argument on every login.
     */
    private static final boolean USE_DETAILED_ERROR_CODE = true;

    private final String mTicket;
    private final Deserializable mDeserializer;

    /**
     * Constructor for a {@link Operation} to log into PlayMemories services.
     *
     * @param context Application Context.
     * @param ticket The ticket used for the sign in.
     */
    public SsoLoginOperation(Context context, String ticket) {
        super(context);
        mTicket = ticket;
        // One JSON deserializer reads both the success body and the error body.
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public Result compose() {
        SsoLoginTransaction transaction = new SsoLoginTransaction(mContext, mTicket, USE_DETAILED_ERROR_CODE);
        Response response;
        try {
            // A RequestException, including one for missing parameters, ends the login with a
            // failed Result and no recorded error.
            response = transaction.transact();
        } catch (RequestException e) {
            Logger.e("Request exception while trying to transact the login by ticket request.", e);
            return Result.newFailed();
        }
        Result result;
        switch (response.getStatusCode()) {
        case HttpURLConnection.HTTP_OK:
            try {
                LoginByTicketResponse loginByTicketResponse = mDeserializer.fromJson(response.getReader(), LoginByTicketResponse.class);
                // The auth manager is told only after the body parses, so a parse failure stores
                // no token and returns failed.
                PlayMemoriesAuthManager.authorizationSuccessfullyFinished(mContext, loginByTicketResponse.getToken(),
                        loginByTicketResponse.getTokenType(), loginByTicketResponse.tokenExpiresIn());
                result = Result.newOk();
            } catch (DeserializeException e) {
                Logger.e("Got exception parsing ticket response.", e);
                result = Result.newFailed();
            }
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            // The Result is failed whether or not the error body parses; setError runs only when
            // it does.
            result = Result.newFailed();
            try {
                ErrorResponse errorResponse = mDeserializer.fromJson(response.getReader(), ErrorResponse.class);
                setError(errorResponse);
            } catch (DeserializeException e) {
                Logger.e("Got exception parsing error response", e);
            }
            break;
        default:
            // Other statuses fail without reading the body, so no error detail is recorded.
            result = Result.newFailed();
            break;
        }
        return result;
    }
}
