/*
 * Downloads the recipient list of each shared collection from the PlayMemories server page by page
 * and hands each page to a Callback for storage. compose selects collections of type 1 with at
 * least one recipient and resets the PageController for each. It builds the recipients URL from
 * the controller's current index and limit and reads OK responses with the ReadableUsers reader.
 * The Callback is told of each page and each not-modified collection. Every run ends with either
 * onFinish or onCancel.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.PageController;
import com.sonyericsson.album.online.common.Pager;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUsers;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Responsible for fetching the Recipients of an Collection.
 */
public class RecipientsComposer extends BaseComposer {

    /**
     * The local row id and the online id are read from each selected collection.
     */
    private static final String[] RECIPIENTS_PROJECTION = {
            "_id",
            "collection_online_id"
    };

    /**
     * Only collections of type 1 that report a positive total recipient count are fetched.
     */
    private static final String RECIPIENTS_SELECTION = "total_recipient_count > 0 AND collection_type = 1";

    private final Callback mListener;
    /**
     * Tracks the page index and limit for the collection being fetched; reset before each
     * collection.
     */
    private final PageController mPageController;
    private ReadableUsers mReader;

    /**
     * Instantiate this class.
     *
     * @param context
     *            The Context.
     * @param creator The HttpResponseCreator.
     * @param pager The Pager.
     * @param listener The callback to handle the fetched users
     * @param reader {@link ReadableUsers}
     */
    public RecipientsComposer(final Context context, final HttpResponseCreator creator, final Pager pager,
            final Callback listener, ReadableUsers reader) {
        super(context, creator);
        // The controller wraps the given pager; with a PlayMemoriesPager, for example, pages start
        // at index 0 with a limit of 100.
        mPageController = new PageController(pager);
        mListener = listener;
        mReader = reader;
    }

    @Override
    public Result compose() {
        Result result = Result.newOk();
        Cursor c = QueryWrapper.query(
                mContext.getContentResolver(), Collections.CONTENT_URI, RECIPIENTS_PROJECTION, RECIPIENTS_SELECTION,
                null);

        if (c != null) {
            try {
                // getColumnIndexOrThrow fails at once if the projection lacks either column.
                int albumOnlineIdIx = c.getColumnIndexOrThrow("collection_online_id");
                int idIx = c.getColumnIndexOrThrow("_id");
                Response response;

                while (c.moveToNext()) {
                    mPageController.reset();
                    // Requests pages until the controller stops or the composer is cancelled.
                    // After cancellation the outer loop still advances over the remaining rows but
                    // only resets the controller for each.
                    while (!mIsCancelled && !mPageController.isStopped()) {
                        List<User> recipients = java.util.Collections.emptyList();
                        // Rebuilt on every pass because the pager index changes between pages.
                        String url = getUrl(c.getString(albumOnlineIdIx));
                        try {
                            response = mCreator.getResponse(url);
                            long collectionId = c.getLong(idIx);
                            switch (response.getStatusCode()) {
                                case HttpURLConnection.HTTP_OK:
                                    recipients = mReader.read(response.getReader());
                                    // The callback's result is appended to the running result, and
                                    // the isOk check below applies to that combined result.
                                    result.append(mListener.onRecipientsCreated(recipients, collectionId));
                                    if (result.isOk()) {
                                        // moveToNextOrStop decides from the page size whether
                                        // another page follows. The response's ETag is persisted
                                        // only when paging ends here and isMoved reports that the
                                        // controller never moved.
                                        if (!mPageController.moveToNextOrStop(recipients.size())) {
                                            if (!mPageController.isMoved()) {
                                                EtagHelper.persistRequest(mContext.getContentResolver(), response);
                                            }
                                        }
                                    } else {
                                        // A failed store stops paging for this collection, so no
                                        // further pages are requested.
                                        mPageController.stop();
                                    }
                                    break;
                                case HttpURLConnection.HTTP_NOT_MODIFIED:
                                    // Nothing is read for a 304. The callback is told, and
                                    // RecipientsComposerCallback then leaves out that collection
                                    // when pruning recipients.
                                    mPageController.stop();
                                    mListener.onNotModified(collectionId);
                                    break;
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    mPageController.stop();
                                    // A 404 reports an empty recipient list. With
                                    // RecipientsComposerCallback this makes onFinish delete every
                                    // stored recipient of that collection.
                                    result.append(mListener.onRecipientsCreated(recipients, collectionId));
                                    break;
                                default:
                                    // Other status codes stop this collection without changing the
                                    // result.
                                    mPageController.stop();
                                    /** Keep silent for other error codes */
                                    break;
                            }
                        } catch (IOException e) {
                            // A network or request error aborts the whole compose. The callback is
                            // cancelled, a failed result is appended and the method returns at
                            // once, with the finally block still closing the cursor; onFinish is
                            // not called on this path.
                            Logger.w("Got exception downloading recipients", e);
                            mListener.onCancel();
                            result = result.append(Result.newFailed());
                            return result;
                        } catch (RequestException e) {
                            Logger.w("Got exception downloading recipients", e);
                            mListener.onCancel();
                            result = result.append(Result.newFailed());
                            return result;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        // If cancelled, the callback gets onCancel and a cancelled result is appended. Otherwise
        // onFinish runs, even when no collection matched or the cursor was null.
        if (mIsCancelled) {
            mListener.onCancel();
            result = result.append(Result.newCancelled());
        } else {
            mListener.onFinish();
        }
        return result;
    }

    /**
     * Sets ReadableUsers.
     *
     * @param reader Reader implementation
     */
    public void setReader(ReadableUsers reader) {
        mReader = reader;
    }

    /**
     * Sets the ResponseCreator.
     *
     * @param creator The ResponseCreator.
     */
    @Override
    public void setCreator(final ResponseCreator creator) {
        mCreator = creator;
    }

    /**
     * Example: online id abc with index 0 and limit 100 gives the API URL followed by
     * /albums/abc/recipients?index=0&limit=100.
     */
    private String getUrl(final String myAlbumsId) {
        Pager pager = mPageController.getPager();
        return Uri.parse(PlayMemoriesServer.getApiUrl(mContext))
                .buildUpon()
                .appendPath("albums")
                .appendPath(myAlbumsId)
                .appendPath("recipients")
                .appendQueryParameter("index", String.valueOf(pager.getIndex()))
                .appendQueryParameter("limit", String.valueOf(pager.getLimit()))
                .build()
                .toString();
    }

    /**
     * Callback that is executed by RecipientsComposer.
     */
    public interface Callback {

        /**
         * Callback handling fetching user from grant access.
         *
         * @param recipients The list of users granted access.
         * @param collectionId The collection id
         * @return Result of creating users.
         */
        Result onRecipientsCreated(List<User> recipients, long collectionId);

        /**
         * Callback on Not Modified response
         * @param collectionId collection id
         */
        void onNotModified(long collectionId);

        /**
         * Callback on Cancel.
         */
        void onCancel();

        /**
         * Callback on Finish.
         */
        void onFinish();
    }
}
