package com.sonyericsson.album.online.playmemories;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sonyericsson.album.R;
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
 * This class handles fetching url-information for a play memories online plugin item with a specific id.
 * The lookup is asynchronous, users need to provide a {@link Callback} to the {@link #fetchVideoContentUrl}
 * method to get the url upon success. The internal {@link AsyncFetcher} handles UI progress and fetches
 * url information in the background. Users just need to provide a context, an online id and a
 * {@link Callback} to get the url delivered.
 */
public enum PlayMemoriesVideoUrlFetcher {
    /**
     * Enum singleton, so the URL cache below is shared by every fetch in the process.
     */
    INSTANCE;

    public static final String MIME_TYPE = "video/mp4";
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long EXPIRE_TIME = 5 * 60 * 1000; // 5 min
    private final ExpiringMemoryCache<String, String> mUrlCache = new ExpiringMemoryCache<String, String>(EXPIRE_TIME);

    /**
     * Starts asynchronous fetching of url information about a video item.
     *
     * @param context needed for network calls.
     * @param onlineId to fetch information for.
     * @param callback to deliver the information to.
     */
    public static void fetchVideoContentUrl(Context context, String onlineId, Callback callback) {
        AsyncFetcher fetcher = new AsyncFetcher(context, onlineId, callback);
        // Runs on the thread pool, so a fetch is not queued behind other serial tasks.
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String fetchVideoContentUrl(Context context, String onlineId) {
        HttpStack stack = HttpStackFactory.newStack(context);
        HttpResponseCreator itemsGetResponseCreator = new HttpResponseCreator(context, stack, HttpMethod.GET);
        Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon()
                .appendPath("items")
                .appendPath(onlineId);

        String getItemUrl = builder.build().toString();
        try {
            Response response = itemsGetResponseCreator.getResponse(getItemUrl);
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    JsonDeserializer jsonDeserializer = new JsonDeserializer();
                    GetItemResponse pmoItem = jsonDeserializer.fromJson(response.getReader(), GetItemResponse.class);
                    // Only HTTP 200 is parsed; every other status falls through to the empty
                    // result.
                    return pmoItem.getUrlMp4Video();
                default:
                    break;
            }
        } catch (RequestException e) {
            Logger.w("Got exception fetching video item", e);
        } catch (DeserializeException e) {
            Logger.w("Got exception fetching video item", e);
        }
        // The empty string is the failure value; onPostExecute reports it through onRetrieveFail.
        return Uri.EMPTY.toString();
    }


    /**
     * Interface used to deliver results from asynchronous fetching.
     */
    public interface Callback {
        /**
         * On retrieval failure.
         *
         * @param onlineId of the item to retrieve.
         */
        void onRetrieveFail(String onlineId);

        /**
         * On retrieval success.
         *
         * @param url of the video for the item.
         */
        void onUrlRetrieved(String url);
    }

    private static class AsyncFetcher extends AsyncTaskWrapper<Void, Void, String> {

        private final Context mContext;
        private final String mOnlineId;
        private final Callback mCallback;
        private ProgressDialog mSpinner;

        public AsyncFetcher(Context context, String onlineId, Callback callback) {
            mContext = context;
            mOnlineId = onlineId;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            // No dialog is created for an already cancelled task, which is why onPostExecute
            // checks mSpinner for null.
            if (!isCancelled()) {
                mSpinner = new ProgressDialog(mContext);
                mSpinner.setMessage(mContext.getApplicationContext().getText(R.string.progress_loading));
                mSpinner.setCancelable(true);
                mSpinner.setIndeterminate(true);
                mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the task and may interrupt the running
                        // request.
                        AsyncFetcher.this.cancel(true);
                    }
                });
                mSpinner.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg) {
            // Expired entries are evicted first, so isCached() only reports URLs younger than
            // EXPIRE_TIME.
            INSTANCE.mUrlCache.evictExpiredEntries();
            String url;
            if (INSTANCE.mUrlCache.isCached(mOnlineId)) {
                url = INSTANCE.mUrlCache.getCachedValue(mOnlineId);
            } else {
                url = PlayMemoriesVideoUrlFetcher.fetchVideoContentUrl(mContext, mOnlineId);
                // Only successful results are cached; failures are retried with a network call.
                if (!TextUtils.isEmpty(url)) {
                    INSTANCE.mUrlCache.addToCache(mOnlineId, url);
                }
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            if (mSpinner != null) {
                mSpinner.dismiss();
            }
            if (TextUtils.isEmpty(url)) {
                mCallback.onRetrieveFail(mOnlineId);
            } else {
                mCallback.onUrlRetrieved(url);
            }
        }
    }
}
