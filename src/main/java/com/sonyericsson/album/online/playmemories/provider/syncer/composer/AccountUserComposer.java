package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.QueryUtils;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableAccountUser;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A composer to fetch the account user.
 */
public class AccountUserComposer extends BaseComposer {

    private ReadableAccountUser mReader;
    private final Callback mListener;

    /**
     * Constructor.
     *
     * @param context The Context.
     * @param creator The response creator.
     * @param listener The callback listener.
     * @param reader The {@link ReadableAccountUser} to be used to read the account user.
     * @throws IllegalArgumentException If the listener or reader was null.
     */
    public AccountUserComposer(Context context, ResponseCreator creator, Callback listener, ReadableAccountUser reader) throws IllegalArgumentException {
        super(context, creator);
        mListener = Preconditions.checkNotNull(listener);
        mReader = Preconditions.checkNotNull(reader);
    }

    @Override
    public Result compose() {
        // Cancellation is checked only once, before the request. A cancel that arrives after this
        // point does not stop this run.
        if (mIsCancelled) {
            return Result.newCancelled();
        }

        // <api url>/user/me
        Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(mContext)).buildUpon();
        builder.appendPath("user").appendPath("me");
        String url = builder.build().toString();

        // Starts as OK, so a 304 with a user already stored ends as success without any database
        // write.
        Result result = Result.newOk();

        try {
            Response response = mCreator.getResponse(url);
            switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                AccountUser newAccountUser = mReader.read(response.getReader());
                Result createdResult = mListener.onAccountUserCreated(newAccountUser);
                // The callback's result replaces the OK result instead of being appended to it.
                result = createdResult;
                // The request etag is persisted only after the user was stored. A failed store
                // therefore leaves no etag recorded for this response.
                if (result.isOk()) {
                    EtagHelper.persistRequest(mContext.getContentResolver(), response);
                }
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                // A 304 says the client already has the user, but -1 means no account user row
                // exists. The stored etag and the database disagree.
                if (QueryUtils.getAccountUserId(mContext.getContentResolver()) == -1L) {
                    // There are no account user in the data base and the server has responded with not modified.
                    // Something is wrong. Handle this problem.
                    String requestEtag = EtagHelper.getRequest(mContext.getContentResolver(), url, HttpMethod.GET);
                    Logger.w("AccountUser.compose(): Got response code: {" + HttpURLConnection.HTTP_NOT_MODIFIED + "} " +
                            "but could not find an account user! " +
                            "Request Etag: {" + requestEtag + "}. " +
                            "Response Etag: " + response.getEtag());

                    // The stored etag for this url is cleared before returning a failure. This run
                    // reports that no account user is available.
                    EtagHelper.clearRequest(mContext.getContentResolver(), url);
                    return Result.newFailed();
                }
                break;
            default:
                // Any status other than 200 or 304 fails without reading the body.
                result = Result.newFailed();
                break;
            }
        } catch (IOException e) {
            Logger.w("Got exception downloading account user", e);
            // Appended so an exception after a callback result keeps that result and adds the
            // failure.
            result = result.append(Result.newFailed());
        } catch (RequestException e) {
            Logger.w("Got exception downloading account user", e);
            result = result.append(Result.newFailed());
        }

        return result;
    }

    public void setReader(ReadableAccountUser reader) {
        mReader = reader;
    }

    /**
     * Account user callback interface.
     */
    public interface Callback {

        /**
         * The account user has been created.
         * @param accountUser the created user.
         * @return a result.
         */
        Result onAccountUserCreated(AccountUser accountUser);

    }
}
