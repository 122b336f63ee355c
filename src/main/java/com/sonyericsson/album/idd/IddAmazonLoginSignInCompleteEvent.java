/*
 * Reports whether sign-in completed successfully as an analytics event. trackEvent wraps the flag
 * in Data and sends the event through the DataSenderManager singleton under the type in TYPE.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Login SignIn Complete Event.
 */
public class IddAmazonLoginSignInCompleteEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonLoginSignInComplete";
    @SerializedName("data")
    private final Data mData;

    private IddAmazonLoginSignInCompleteEvent(final boolean isSucceeded) {
        super(TYPE);
        mData = new Data(isSucceeded);
    }

    /**
     * TrackEvent method.
     *
     * @param isSucceeded The SignIn Complete state.
     */
    public static void trackEvent(final boolean isSucceeded) {
        IddAmazonLoginSignInCompleteEvent
                event = new IddAmazonLoginSignInCompleteEvent(isSucceeded);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * The payload key is is_succeeded from this annotation, so the field's own spelling never
         * reaches the sent data.
         */
        @SerializedName("is_succeeded")
        private final boolean mIsSuccedd;

        Data(final boolean isSucceeded) {
            mIsSuccedd = isSucceeded;
        }
    }

}
