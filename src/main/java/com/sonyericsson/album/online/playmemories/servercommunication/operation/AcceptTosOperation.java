/*
 * Sends a terms-of-service ticket to the server through an AcceptTosTransaction and turns the HTTP
 * reply into a Result. A request exception or any status other than 200 gives a failed result. A
 * 401 is also failed, but its body is first parsed as an ErrorResponse and stored with setError.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeserializeException;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Result;

import java.net.HttpURLConnection;

/**
 * Operation to accept ToS from the server.
 */
public class AcceptTosOperation extends Operation {

    /**
     * JSON reader used only to parse the error body of a 401 response.
     */
    private final Deserializable mDeserializer;
    private final String mTicket;

    /**
     * Creates a new AcceptTosOperation.
     * @param context Application context.
     * @param tosTicket The ToS ticket to send to the server.
     */
    public AcceptTosOperation(Context context, String tosTicket) {
        super(context);
        mTicket = tosTicket;
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public Result compose() {
        Result result;

        // A new transaction is built on each compose call and carries the ticket as a URL
        // parameter.
        AcceptTosTransaction t = new AcceptTosTransaction(mContext, mTicket);
        Response response;
        try {
            response = t.transact();
        } catch (RequestException e) {
            Logger.e("Request exception while trying to transact the accept Terms of Service "
                    + "request.", e);
            // Returning here keeps the switch from ever seeing a null response.
            return Result.newFailed();
        }

        switch (response.getStatusCode()) {

            case HttpURLConnection.HTTP_OK:
                result = Result.newOk();
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                result = Result.newFailed();
                try {
                    // If parsing fails, the result stays failed but no error is stored.
                    ErrorResponse e = mDeserializer.fromJson(response.getReader(),
                            ErrorResponse.class);
                    setError(e);
                } catch (DeserializeException e) {
                    Logger.e("Got exception parsing error response", e);
                }
                break;

            // Any other status, such as 404 or 500, fails without reading the body or setting an
            // error.
            default:
                result = Result.newFailed();
        }
        return result;
    }
}
