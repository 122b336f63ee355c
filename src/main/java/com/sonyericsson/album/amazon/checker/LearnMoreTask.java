package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;

/**
 * Get the "Learn More" URL.
 * <p>
 * Register the Listener to receive the result.
 * </p>
 *
 */
public class LearnMoreTask implements Runnable {

    private final Context mContext;
    private final Listener mListener;

    /**
     * Process callbacks.
     */
    protected interface Listener {
        /**
         * Called back when LearnMoreTask is finished.
         */
        void notifyFinished();
        /**
         * Called back when a result is got.
         * @param learnMoreUri learn more url.
         */
        void notifyResult(String learnMoreUri);
    }

    /**
     * Class constructor.
     * @param context Context.
     * @param callbacks Callbacks for this task.
     */
    protected LearnMoreTask(@NonNull Context context, @NonNull Listener callbacks) {
        mContext = context;
        mListener = callbacks;
    }

    @Override
    public void run() {
        String learnMoreUrl = AmazonSupportedCountryHelper.getLearnMoreUrl(mContext);
        // The result must be delivered before notifyFinished, because LearnMoreGetTask reads the
        // URL as soon as the finish call releases its latch.
        mListener.notifyResult(learnMoreUrl);
        mListener.notifyFinished();
    }
}
