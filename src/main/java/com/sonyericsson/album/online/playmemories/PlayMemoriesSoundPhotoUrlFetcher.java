package com.sonyericsson.album.online.playmemories;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeserializeException;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetItemResponse;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.ExpiringMemoryCache;

import java.net.HttpURLConnection;

/**
 * Enum singleton, so the URL cache is shared by all fetches in the process.
 */
public enum PlayMemoriesSoundPhotoUrlFetcher {
    INSTANCE;

    /**
     * 300,000 ms = 5 minutes per cache entry.
     */
    private static final long EXPIRE_TIME = 300000; // milliseconds = 5 min.

    private final ExpiringMemoryCache<String, String> mUrlCache = new ExpiringMemoryCache<>(EXPIRE_TIME);

    /**
     * Fetches the URL to the sound associated with the sound photo.
     *
     * @param context the context.
     * @param id the online id of the sound photo.
     * @param callback a callback to invoke with the URL.
     */
    public void fetchSoundPhotoUrl(Context context, String id, Callback callback) {
        AsyncFetcher fetcher = new AsyncFetcher(context, id, callback);
        // Runs on the thread pool so that several fetches can run in parallel.
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback interface.
     */
    public interface Callback {

        /**
         * Called when the URL to the sound has been retrieved.
         *
         * @param url the URL as String.
         */
        void onUrlRetrieved(String url);
    }

    /**
     * Fetches the URL to the sound associated with the sound photo asynchronously.
     */
    private static class AsyncFetcher extends AsyncTaskWrapper<Void, Void, String> {

        private final Context mContext;
        private final String mOnlineId;
        private final Callback mCallback;

        /**
         * Constructor.
         *
         * @param context  the context.
         * @param id the online id of the sound photo.
         * @param callback a callback to invoke with the URL.
         */
        public AsyncFetcher(Context context, String id, Callback callback) {
            mContext = context;
            mOnlineId = id;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... arg) {
            String url;
            // Evicting first ensures an expired entry is refetched rather than returned by
            // isCached.
            INSTANCE.mUrlCache.evictExpiredEntries();
            // Check and insert are not atomic. Two parallel fetches of the same id can both miss
            // and both request.
            if (INSTANCE.mUrlCache.isCached(mOnlineId)) {
                url = INSTANCE.mUrlCache.getCachedValue(mOnlineId);
            } else {
                url = fetchSoundPhotoUrl(mContext, mOnlineId);
                // The failure result is cached too, so a failed id is not requested again until
                // its entry expires.
                INSTANCE.mUrlCache.addToCache(mOnlineId, url);
            }
            return url;
        }


        @Override
        protected void onPostExecute(String url) {
            mCallback.onUrlRetrieved(url);
        }

        private static String fetchSoundPhotoUrl(Context context, String id) {
            HttpStack httpStack = HttpStackFactory.newStack(context);
            HttpResponseCreator creator = new HttpResponseCreator(context, httpStack, HttpMethod.GET);
            // Builds the API URL plus /items/<id>. appendPath encodes the id as one path segment.
            Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon()
                    .appendPath("items")
                    .appendPath(id);
            String url = builder.build().toString();
            try {
                Response response = creator.getResponse(url);
                int statusCode = response.getStatusCode();
                // Any status other than 200 ends in the failure result below.
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        JsonDeserializer deserializer = new JsonDeserializer();
                        GetItemResponse item = deserializer.fromJson(response.getReader(), GetItemResponse.class);
                        return item.getSoundPhotoUrl();
                    default:
                        break;
                }
            } catch (RequestException e) {
                Logger.w("Got exception fetching sound photo sound data", e);
            } catch (DeserializeException e) {
                Logger.w("Got exception fetching sound photo sound data", e);
            }
            return Uri.EMPTY.toString();
        }
    }
}
