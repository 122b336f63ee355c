package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.QueryUtils;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUser;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Responsible for composing {@link User}s.
 */
public class UserComposer extends BaseComposer {

    private static final String[] USER_ONLINE_ID_PROJECTION = {
            "user_online_id"
    };
    // Closes the selection early to group the rows by user online id
    private static final String WHERE = "user_id != ? OR user_id=-1) GROUP BY (user_online_id";

    /**
     * An observer for inserting composed users.
     */
    public interface Callback {
        /**
         * Called when a new user has been created.
         * <p>
         * The callback will be called from the same background thread that {@link #compose} is called from.
         * @param user the user record
         * @return the result of persisting the user
         */
        public Result onUserCreated(User user);
    }

    private final Callback mListener;
    /**
     * Not final because setReader can replace the parser after construction.
     */
    private ReadableUser mReader;

    /**
     * Creates this object.
     * @param context a Context
     * @param creator a {@link com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator} object
     * @param listener a listener that will retrieve the downloaded objects
     * @param readable the reader to use when parsing responses
     */
    public UserComposer(final Context context, final ResponseCreator creator, final Callback listener,
            final ReadableUser readable) {
        super(context, creator);
        mListener = listener;
        mReader = readable;
    }

    /**
     * Downloads every user who owns a collection other than the account user's, or whose
     * collection has user_id -1, and hands each one to the callback. Rows are grouped by user
     * online id, so each user is fetched once.
     */
    @Override
    public Result compose() {
        final ContentResolver resolver = mContext.getContentResolver();
        // The account user's id is the only selection argument and excludes that user's own
        // collections.
        long accountUserId = QueryUtils.getAccountUserId(resolver);

        final String[] selectionArgs = {
            String.valueOf(accountUserId)
        };
        final Cursor c = QueryWrapper.query(resolver, Collections.CONTENT_URI, USER_ONLINE_ID_PROJECTION, WHERE,
                selectionArgs);

        Result result = Result.newOk();
        // A null cursor leaves the result ok with nothing fetched.
        if (null != c) {
            final int userOnlineIx = c.getColumnIndexOrThrow("user_online_id");
            try {
                while (c.moveToNext()) {
                    final String userOnlineId = c.getString(userOnlineIx);
                    final String url = getUri(userOnlineId).toString();
                    try {
                        final Response response = mCreator.getResponse(url);
                        switch (response.getStatusCode()) {
                            case HttpURLConnection.HTTP_OK:
                                final User user = mReader.read(response.getReader());
                                final Result result2 = mListener.onUserCreated(user);
                                result = result.append(result2);
                                // Checks the accumulated result, not just this user's, before
                                // storing the response etag.
                                if (result.isOk()) {
                                    EtagHelper.persistRequest(mContext.getContentResolver(), response);
                                }
                                break;
                            // Any status other than 200 skips this user without affecting the
                            // result.
                            default :
                                break;
                        }
                    } catch (IOException e) {
                        Logger.w("Got exception downloading users", e);
                        // The first network or request failure ends the whole pass. Later users
                        // are not fetched, and the finally block still closes the cursor.
                        return result.append(Result.newFailed());
                    } catch (RequestException e) {
                        Logger.w("Got exception downloading users", e);
                        return result.append(Result.newFailed());
                    }
                }
            } finally {
                c.close();
            }
        }

        // The cancel flag is read only here, after every row has been handled.
        if (mIsCancelled) {
            result = result.append(Result.newCancelled());
        }
        return result;
    }

    /**
     * Sets the reader to use.
     * @param reader the reader
     */
    public void setReader(final ReadableUser reader) {
        mReader = reader;
    }

    /**
     * Builds the api url followed by /user/ and the id, so a user id of abc gives .../user/abc.
     */
    private Uri getUri(final String userId) {
        return Uri.parse(PlayMemoriesServer.getApiUrl(mContext))
                .buildUpon()
                .appendPath("user")
                .appendPath(userId)
                .build();
    }
}
