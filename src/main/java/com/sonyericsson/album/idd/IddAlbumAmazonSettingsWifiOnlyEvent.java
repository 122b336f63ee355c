/*
 * Reports the Wi-Fi only switch state as an analytics event. trackEvent builds the event with its
 * flag nested in Data under the "data" key and passes it to the DataSenderManager singleton.
 * Construction goes only through trackEvent, since the constructor is private.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Settings Wifi Only Event.
 */
public class IddAlbumAmazonSettingsWifiOnlyEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonSettingsWifiOnly";
    @SerializedName("data")
    private final Data mData;

    private IddAlbumAmazonSettingsWifiOnlyEvent(final boolean isWifiOnlyTurnedOn) {
        super(TYPE);
        mData = new Data(isWifiOnlyTurnedOn);
    }

    /**
     * TrackEvent method.
     *
     * @param isWifiOnlyTurnedOn The Wifi Only ON/OFF state.
     */
    public static void trackEvent(final boolean isWifiOnlyTurnedOn) {
        IddAlbumAmazonSettingsWifiOnlyEvent
                event = new IddAlbumAmazonSettingsWifiOnlyEvent(isWifiOnlyTurnedOn);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * The payload key comes from this annotation, so renaming the field does not change what
         * is sent.
         */
        @SerializedName("is_wifi_only_turned_on")
        private final boolean mIsWifiOnlyTurnedOn;

        Data(final boolean isWifiOnlyTurnedOn) {
            mIsWifiOnlyTurnedOn = isWifiOnlyTurnedOn;
        }
    }
}
