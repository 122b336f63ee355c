package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Track IDD data for auto log out of amazon.
 */
public class IddAmazonAutoLogoutWithReasonEvent extends BaseEvent {
    /**
     * The same type as IddAmazonAutoLogoutEvent; this variant adds an "error" field to the
     * payload.
     */
    private static final String TYPE = "AlbumAmazonAutoLogout";
    @SerializedName("data")
    private final Data mData;

    /**
     * Private, so events are only created and sent together through trackEvent.
     */
    private IddAmazonAutoLogoutWithReasonEvent(boolean isSuccess, String error) {
        super(TYPE);
        mData = new Data(isSuccess, error);
    }

    /**
     * Track IDD data for auto log out of amazon.
     *
     * @param isSuccess {@code true} if the log out is successful. {@code false} otherwise.
     * @param error the reason of the failure.
     */
    public static void trackEvent(boolean isSuccess, String error) {
        IddAmazonAutoLogoutWithReasonEvent event = new IddAmazonAutoLogoutWithReasonEvent(isSuccess, error);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {
        @SerializedName("success")
        private final boolean mIsSuccess;
        @SerializedName("error")
        private final String mError;

        /**
         * error is stored as given; callers pass a name from the service's error-code mapping.
         */
        Data(boolean isSuccess, String error) {
            mIsSuccess = isSuccess;
            mError = error;
        }
    }
}
