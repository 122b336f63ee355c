/*
 * Downloads today's recall from the PlayMemories API and hands the parsed collection to a
 * callback. compose() builds the request URL from the inherited context and asks the response
 * creator for a response. On HTTP 200 the ReadableRecall reader parses the body into collection
 * items, and the first one goes to Callback.onRecallCollectionCreated, whose result becomes
 * compose's result. setReader can swap the reader before compose runs. Cancellation is checked
 * once, before any request is made.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableRecall;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Composes recall.
 */
public class RecallComposer extends BaseComposer {

    /**
     * Receives the parsed recall collection; the composer returns whatever result it gives.
     */
    private final Callback mCallback;
    /**
     * Not final, so setReader can replace it; compose reads it at call time.
     */
    private ReadableRecall mReader;
    private final SimpleDateFormat mDateFormat;

    /**
     * Creates new recall composer.
     *
     * @param context  The context.
     * @param creator  The response creator
     * @param callback The callback to use
     * @param reader   The reader to use
     */
    public RecallComposer(final Context context, final ResponseCreator creator,
            final Callback callback, final ReadableRecall reader) {
        super(context, creator);
        mCallback = callback;
        mReader = reader;
        // Locale.US keeps the year-month-day digits of the key_date parameter in plain ASCII
        // whatever the device locale is.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public Result compose() {
        Result returnValue;
        // If the cancel flag is already set, compose returns at once without any network request.
        if (mIsCancelled) {
            returnValue = Result.newCancelled();
        } else {
            String url = getUrl();
            // Defaults to OK, so any status other than 200 falls through the empty default branch
            // and still reports success without calling the callback.
            returnValue = Result.newOk();
            try {
                Response response = mCreator.getResponse(url);
                switch (response.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // Only the first parsed item is passed on; RecallReader always returns a
                        // one-element list.
                        List<CollectionItem> collectionItems = mReader.read(response.getReader());
                        returnValue = mCallback.onRecallCollectionCreated(collectionItems.get(0));
                        break;
                    default:
                }
            } catch (IOException e) {
                Logger.w("Got exception downloading recall playback items", e);
                // Both I/O and request failures are logged and turned into a failed result instead
                // of being thrown to the caller.
                returnValue = Result.newFailed();
            } catch (RequestException e) {
                Logger.w("Got exception downloading recall playback items", e);
                returnValue = Result.newFailed();
            }
        }
        return returnValue;
    }

    /**
     * Sets another reader. Should only be used to overwrite default reader.
     *
     * @param reader The new reader.
     */
    public void setReader(final ReadableRecall reader) {
        mReader = reader;
    }

    /**
     * Builds the API url plus /recall with best_item_count=30, key_date set to today on the device
     * clock, and country and language from the default locale; a device whose default locale is
     * English (United States) sends country=US and language=en.
     */
    private String getUrl() {
        Locale locale = Locale.getDefault();
        String daye = mDateFormat.format(new Date());
        return Uri.parse(PlayMemoriesServer.getApiUrl(mContext))
                .buildUpon()
                .appendPath("recall")
                .appendQueryParameter("best_item_count", "30")
                .appendQueryParameter("key_date", daye)
                .appendQueryParameter("country", locale.getCountry())
                .appendQueryParameter("language", locale.getLanguage())
                .build().toString();
    }

    /**
     * A callback interface.
     */
    public interface Callback {

        /**
         * Called when a recall collection has been created.
         *
         * @param collectionItem The collection created
         * @return The result
         */
        Result onRecallCollectionCreated(final CollectionItem collectionItem);
    }
}
