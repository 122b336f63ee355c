package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The idd event transmission from Amazon login introduction (e.g. location enable checkbox)
 */
public class IddAmazonLoginIntroductionEvent extends BaseEvent {

    /**
     * Event type name handed to BaseEvent to identify this event kind.
     */
    private static final String TYPE = "AlbumAmazonLoginIntroduction";

    @SerializedName("data")
    private final Data mData;

    private static class Data {
        /**
         * A primitive boolean, so the payload always carries true or false.
         */
        @SerializedName("is_location_checked")
        private final boolean mIsLocationChecked;

        Data(boolean isLocationChecked) {
            mIsLocationChecked = isLocationChecked;
        }
    }

    private IddAmazonLoginIntroductionEvent(boolean isLocationChecked) {
        super(TYPE);
        mData = new Data(isLocationChecked);
    }

    /**
     * Send IDD.
     * @param isLocationChecked true if the location checkbox is checked.
     */
    public static void trackEvent(boolean isLocationChecked) {
        // One event is sent per call, with no deduplication.
        final IddAmazonLoginIntroductionEvent event
                = new IddAmazonLoginIntroductionEvent(isLocationChecked);
        DataSenderManager.getInstance().sendEvent(event);
    }
}
