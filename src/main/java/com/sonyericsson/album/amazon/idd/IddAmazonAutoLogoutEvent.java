package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Track IDD data for auto log out of amazon.
 */
public class IddAmazonAutoLogoutEvent extends BaseEvent {
    /**
     * The same type string as IddAmazonAutoLogoutWithReasonEvent, so both report under one event
     * name.
     */
    private static final String TYPE = "AlbumAmazonAutoLogout";
    /**
     * Serialized as a "data" object holding a single "success" flag.
     */
    @SerializedName("data")
    private final Data mData;

    /**
     * Private, so trackEvent is the only way to build and send this event.
     */
    private IddAmazonAutoLogoutEvent(boolean isSuccess) {
        super(TYPE);
        mData = new Data(isSuccess);
    }

    /**
     * Track IDD data for auto log out of amazon.
     *
     * @param isSuccess {@code true} if the log out is successful. {@code false} otherwise.
     */
    public static void trackEvent(boolean isSuccess) {
        IddAmazonAutoLogoutEvent event = new IddAmazonAutoLogoutEvent(isSuccess);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {
        @SerializedName("success")
        private final boolean mIsSuccess;

        Data(boolean isSuccess) {
            mIsSuccess = isSuccess;
        }
    }
}
