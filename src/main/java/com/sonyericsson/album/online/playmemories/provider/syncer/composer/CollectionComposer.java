package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.CollectionType;
import com.sonyericsson.album.online.common.PageController;
import com.sonyericsson.album.online.common.Pager;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableCollection;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

/**
 * A composer to fetch {@link Collection}s.
 */
public class CollectionComposer extends BaseComposer {

    /**
     * Code inside a 404 body that means every local collection of this type is removed.
     */
    private static final String ERROR_COLLECTION_NOT_FOUND = "404102";

    private final Callback mCallback;
    private final PageController mPageController;
    private final int mCollectionType;
    private ReadableCollection mReader;
    private final Deserializable mDeserializer;


    /**
     * Constructor.
     *
     * @param context The Context.
     * @param creator The response creator.
     * @param callback The callback listener.
     * @param pager The pager.
     * @param collectionType 0 for friends or 1 for personal collections.
     * @param collectionReader The reader used to read the collections.
     *
     * @throws IllegalArgumentException If the callback or reader was null.
     */
    public CollectionComposer(Context context, ResponseCreator creator, Callback callback, Pager pager, int collectionType, ReadableCollection collectionReader)
            throws IllegalArgumentException {
        super(context, creator);
        mCallback = Preconditions.checkNotNull(callback);
        mPageController = new PageController(pager);
        mCollectionType = collectionType;
        mReader = Preconditions.checkNotNull(collectionReader);
        mDeserializer = new JsonDeserializer();
    }

    /**
     * Pages through the collection list until the pager stops, a page fails, or the work is
     * cancelled. A normal end calls onFinish, which deletes local collections not seen remotely.
     * Cancellation, an error status or an exception calls onCancel instead.
     */
    @Override
    public Result compose() {
        int count = 0;
        Result result = Result.newOk();
        while (!mIsCancelled && !mPageController.isStopped()) {
            String url = getUrl();
            try {
                Response response = mCreator.getResponse(url);
                List<Collection> collections = Collections.emptyList();
                switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    collections = mReader.read(response.getReader());
                    // An empty page skips the callback but still passes 0 on to the pager.
                    if (!collections.isEmpty()) {
                        Result collectionResult = mCallback.onCollectionsCreated(collections);
                        result = result.append(collectionResult);
                    }
                    // Size of the last page only. moveToNextOrStop uses it to decide whether
                    // another page exists.
                    count = collections.size();
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // Stopped before the body is read, so both paths leave the loop.
                    mPageController.stop();
                    ErrorResponse error = mDeserializer.fromJson(response.getReader(), ErrorResponse.class);
                    if (ERROR_COLLECTION_NOT_FOUND.equals(error.getCode())) {
                        // Replaces, rather than appends to, the accumulated result. It returns
                        // without calling onFinish or onCancel.
                        result = mCallback.onCollectionsRemoved();
                        return result;
                    }
                    // onCancel, not onFinish, so ids from earlier pages alone never trigger
                    // deletion of local collections.
                    mCallback.onCancel();
                    result = result.append(Result.newFailed());
                    return result;
                default:
                    mPageController.stop();
                    mCallback.onCancel();
                    result = result.append(Result.newFailed());
                    return result;
                }
                if (result.isOk()) {
                    mPageController.moveToNextOrStop(count);
                } else {
                    // A failed page stops paging, but the loop still ends through onFinish.
                    mPageController.stop();
                }
            } catch (IOException e) {
                Logger.w("Got exception downloading collections", e);
                // onCancel, not onFinish, so partial data never triggers deletion of local
                // collections.
                mCallback.onCancel();
                result = result.append(Result.newFailed());
                return result;
            } catch (RequestException e) {
                Logger.w("Got exception downloading collections", e);
                mCallback.onCancel();
                result = result.append(Result.newFailed());
                return result;
            }
        }

        if (mIsCancelled) {
            mCallback.onCancel();
            result = result.append(Result.newCancelled());
        } else {
            mCallback.onFinish();
        }
        return result;
    }

    /**
     * Used in tests.
     *
     * @param reader The reader.
     */
    public void setReader(ReadableCollection reader) {
        mReader = reader;
    }

    /**
     * Returns the url for this request.
     *
     * @return The URL.
     */
    private String getUrl() {
        String collectionPath;
        // The type is validated only here. An unknown type throws from the first compose()
        // iteration, not from the constructor.
        switch (mCollectionType) {
        case CollectionType.FRIENDS_COLLECTION:
            collectionPath = "friends";
            break;
        case CollectionType.MY_COLLECTION:
            collectionPath = "personal";
            break;
        default:
            throw new IllegalArgumentException("Did not recognize collection type " + mCollectionType);
        }

        Pager pager = mPageController.getPager();

        // <api url>/albums/<collectionPath>?index=<index>&limit=<limit>
        Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(mContext)).buildUpon();
        builder.appendPath("albums").appendPath(collectionPath);
        // Example: index 0 and limit 50 give <api url>/albums/friends?index=0&limit=50.
        builder.appendQueryParameter("index", String.valueOf(pager.getIndex()));
        builder.appendQueryParameter("limit", String.valueOf(pager.getLimit()));
        return builder.build().toString();
    }


    /**
     * Collection callback interface.
     */
    public interface Callback {

        /**
         * Called for every collection page that has been downloaded.
         *
         * @param collections The collections.
         * @return A result.
         */
        Result onCollectionsCreated(List<Collection> collections);

        /**
         * Called if it was determined that these collections have been deleted.
         *
         * @return A result.
         */
        Result onCollectionsRemoved();

        /**
         * Called when there are no more collections to download.
         *
         * @return A result.
         */
        Result onFinish();

        /**
         * Called if the process was cancelled.
         */
        void onCancel();

    }

}
