package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;

/**
 * This class checks whether the device is located in Region supported Amazon.
 */
public class LocationCheckTask extends LocationCheckTaskBase<Void> {

    private final Callbacks mCallbacks;

    /**
     * Process callbacks.
     */
    public interface Callbacks {
        /**
         * Called back when Callbacks finished.
         * @param supported true if the current location is supported.
         */
        void onCompleted(boolean supported);
        /**
         * Called back when failed to get the country code.
         * @param error error type.
         */
        void onFailed(@NonNull LocationTask.ErrorType error);
    }

    /**
     * Class constructor.
     * @param context Context
     * @param callbacks Callbacks for this task.
     */
    public LocationCheckTask(@NonNull Context context, @NonNull Callbacks callbacks) {
        super(context);
        mCallbacks = callbacks;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LocalLogger.d("LocationCheckTaskBase#doInBackground() start.");
        try {
            // Its return value is ignored. onPostExecute reads the fields it fills in instead.
            runLocationChecker();
        } catch (Exception e) {
            // Exceptions are only logged. Fields left null lead to onFailed.
            LocalLogger.w("LocationCheckTaskBase#doInBackground(), e=" + e);
        }
        LocalLogger.d("LocationCheckTaskBase#doInBackground() finished.");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        LocalLogger.d("LocationCheckTask#onPostExecute() start.");
        super.onPostExecute(result);

        // The persisted flag overrides this run's data, so once the check is completed the answer
        // is always true.
        if (AmazonSupportedCountryHelper.isLocationCheckCompleted(mContext)) {
            // location check already completed
            mCallbacks.onCompleted(true);
            return;
        }

        if (mCurrentCountryCode == null || mSupportedCountryCodes == null
                || mSupportedCountryCodes.isEmpty()) {
            // this means failed to get current location or available countries
            mCallbacks.onFailed(mLocationError);
            return;
        }
        if (mSupportedCountryCodes.contains(mCurrentCountryCode)) {
            // it is able to use amazon
            // set location check completed.
            AmazonSupportedCountryHelper.setSignInLocation(mContext, mCurrentCountryCode);
            AmazonSupportedCountryHelper.setLocationCheckCompleted(mContext);
            mCallbacks.onCompleted(true);
        } else {
            // it is not able to use amazon
            AmazonSupportedCountryHelper.setSignInLocation(mContext, mCurrentCountryCode);
            mCallbacks.onCompleted(false);
        }
        LocalLogger.d("LocationCheckTask#onPostExecute(), finished.");
    }

}
