package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;

import java.util.List;

/**
 * {@link android.os.AsyncTask} to check whether local info is in White-list.
 */
public class WhiteListTask extends AsyncTask<Void, Void, List<String>> implements Runnable {

    private final Context mContext;
    private final Listener mListener;

    /**
     * Listener for {@link WhiteListTask}.
     *
     * <p>Normally, notifyResult() and notifyFinished() are notified.</p>
     * <pre>
     *     notifyResult() (during execution), then notifyFinished() (at last).
     * </pre>
     */
    public interface Listener {

        /**
         * Process result.
         *
         * @param result the result.
         */
        void notifyResult(List<String> result);

        /**
         * Process finished.
         */
        void notifyFinished();
    }

    /**
     * Constructor.
     *
     * @param context the current {@link Context}.
     * @param listener the {@link Listener}.
     */
    public WhiteListTask(@NonNull Context context, @NonNull Listener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // The helper's list goes to the listener exactly as returned.
        return AmazonSupportedCountryHelper.getCountries(mContext);
    }

    @Override
    protected void onPostExecute(List<String> ret) {
        super.onPostExecute(ret);
        mListener.notifyResult(ret);
        mListener.notifyFinished();
    }

    @Override
    public void run() {
        // Runs synchronously on the caller's thread, bypassing AsyncTask, so the listener is also
        // called on that thread.
        final List<String> ret = doInBackground();
        mListener.notifyResult(ret);
        mListener.notifyFinished();
    }
}
