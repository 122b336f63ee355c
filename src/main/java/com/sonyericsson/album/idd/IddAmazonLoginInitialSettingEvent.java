/*
 * Reports the auto upload and Wi-Fi only settings together as one analytics event. trackEvent
 * builds the event with both flags in a Data object under the "data" key and sends it through the
 * DataSenderManager singleton. The two booleans keep the same order in trackEvent, the constructor
 * and Data, so swapping arguments at a call site would put each value under the other's key.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Login Initial Setting Event.
 */
public class IddAmazonLoginInitialSettingEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonLoginInitialSetting";
    @SerializedName("data")
    private final Data mData;

    private IddAmazonLoginInitialSettingEvent(final boolean isAutoUploadOn,
            final boolean isWifiOnlyOn) {
        super(TYPE);
        mData = new Data(isAutoUploadOn, isWifiOnlyOn);
    }

    /**
     * TrackEvent method.
     *
     * @param isAutoUploadOn The Auto Upload ON/OFF state.
     * @param isWifiOnlyOn The Wifi Only ON/OFF state.
     */
    public static void trackEvent(final boolean isAutoUploadOn, final boolean isWifiOnlyOn) {
        IddAmazonLoginInitialSettingEvent
                event = new IddAmazonLoginInitialSettingEvent(isAutoUploadOn, isWifiOnlyOn);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * Each flag gets its own payload key from its annotation.
         */
        @SerializedName("is_auto_upload_on")
        private final boolean mIsAutoUploadOn;

        @SerializedName("is_wifi_only_on")
        private final boolean mIsWifiOnlyOn;

        Data(final boolean isAutoUploadOn, final boolean isWifiOnlyOn) {
            mIsAutoUploadOn = isAutoUploadOn;
            mIsWifiOnlyOn = isWifiOnlyOn;
        }
    }
}
