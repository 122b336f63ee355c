package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Get the "Learn More" URL.
 * <p>
 * The result is same as LocationCheckTask.
 * In addition, "Learn More" URL can be get from the instance.
 * </p>
 * Register the {@link Callbacks} to receive the result.
 */
public class LearnMoreGetTask extends LocationCheckTaskBase<Boolean> {

    private final Callbacks mCallbacks;
    private String mLearnMoreUrl;
    /**
     * Recreated on each runGetLearnMore call and released only by notifyFinished.
     */
    private CountDownLatch mLearnMoreTaskLatch;

    /**
     * Process callbacks.
     */
    public interface Callbacks {
        /**
         * Called back when Callbacks finished.
         * @param isShowPopupNeeded if need show signing popup.
         * @param learnMoreUrl learn more url.
         * @param isDoneAction true if the location check had already been completed.
         * @see LearnMoreTask.Listener#notifyResult(String)
         */
        void onCompleted(boolean isShowPopupNeeded, @Nullable String learnMoreUrl, boolean isDoneAction);

        /**
         * Called back when failed to get the country code.
         * @param error error type
         */
        void onFailed(@NonNull LocationTask.ErrorType error);
    }

    /**
     * These callbacks run on the executor thread. The latch countDown and await pair makes
     * mLearnMoreUrl visible to the waiting thread.
     */
    private LearnMoreTask.Listener mLearnMoreUrlListener = new LearnMoreTask.Listener() {
        @Override
        public void notifyFinished() {
            LocalLogger.d("LearnMoreGetTask : notifyFinished()");
            mLearnMoreTaskLatch.countDown();
        }

        @Override
        public void notifyResult(String learnMoreUri) {
            LocalLogger.d("LearnMoreGetTask : notifyResult(), learnMoreUri=" + learnMoreUri);
            // Must be written before notifyFinished releases the latch, or the waiting thread may
            // still see null.
            mLearnMoreUrl = learnMoreUri;
        }
    };

    /**
     * Class constructor.
     * @param context Context.
     * @param callbacks Callbacks for this task.
     */
    public LearnMoreGetTask(@NonNull Context context, @NonNull Callbacks callbacks) {
        super(context);
        mCallbacks = callbacks;
    }

    private boolean runGetLearnMore() {
        mLearnMoreTaskLatch = new CountDownLatch(1);
        ExecutorService executor = Executors.newFixedThreadPool(1);
        final Future<?> future = executor.submit(new LearnMoreTask(mContext, mLearnMoreUrlListener));
        // shutdown lets the single worker thread exit after the submitted task. It does not stop
        // that task.
        executor.shutdown();
        try {
            // Blocks this background thread until LearnMoreTask calls notifyFinished.
            mLearnMoreTaskLatch.await();
            LocalLogger.d("LearnMoreGetTask#runGetLearnMore() completed.");
        } catch (InterruptedException e) {
            LocalLogger.d("LearnMoreGetTask#runGetLearnMore() canceled.");
            return false;
        } finally {
            // Interrupts the task if the wait was interrupted. Once the task has finished, this
            // has no effect.
            future.cancel(true);
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LocalLogger.d("LearnMoreGetTask#doInBackground() start.");
        // Read before any checks. This value is returned, so onPostExecute knows whether the check
        // had been completed before this run.
        boolean locationCheckCompleted = AmazonSupportedCountryHelper.isLocationCheckCompleted(mContext);
        try {
            // Short-circuits, so the location is looked up only when the check has not yet been
            // completed.
            if (!locationCheckCompleted
                    && runLocationChecker() // get location.
                    && mSupportedCountryCodes.contains(mCurrentCountryCode)) {
                // the device is located in supported country.
                AmazonSupportedCountryHelper.setSignInLocation(mContext, mCurrentCountryCode);
            }
            // The URL is fetched whatever the location outcome, unless the task is cancelled.
            if (!isCancelled()) {
                // do LearnMore task at last.
                runGetLearnMore();
            }
        } catch (Exception e) {
            // Any exception is only logged, and the flag read above is still returned.
            LocalLogger.w("LearnMoreGetTask#doInBackground(), e=" + e);
        }
        LocalLogger.d("LearnMoreGetTask#doInBackground() finished.");
        return locationCheckCompleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        LocalLogger.d("LearnMoreGetTask#onPostExecute() start.");
        // A true result skips all location handling and reports the popup as needed.
        if (!result) {
            if (mCurrentCountryCode == null || mSupportedCountryCodes == null
                    || mSupportedCountryCodes.isEmpty()) {
                // this means failed to get current location or available countries
                mCallbacks.onFailed(mLocationError);
                return;
            }
            if (!mSupportedCountryCodes.contains(mCurrentCountryCode)) {
                // it is not able to use amazon
                mCallbacks.onCompleted(false, mLearnMoreUrl, result);
                return;
            }

            // set location check completed if detected country code is supported country.
            AmazonSupportedCountryHelper.setLocationCheckCompleted(mContext);

        }
        mCallbacks.onCompleted(true, mLearnMoreUrl, result);

        LocalLogger.d("LocationCheckTask#onPostExecute(), finished.");
    }
}
