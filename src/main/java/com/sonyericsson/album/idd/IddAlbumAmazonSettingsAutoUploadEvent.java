/*
 * Reports the auto upload switch state as an analytics event. trackEvent wraps the flag in a Data
 * object and hands the event to the shared DataSenderManager instance, which sends it under the
 * type name in TYPE. Because the constructor is private, events are only built through trackEvent.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Settings AutoUpload Event.
 */
public class IddAlbumAmazonSettingsAutoUploadEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonSettingsAutoUpload";
    @SerializedName("data")
    private final Data mData;

    private IddAlbumAmazonSettingsAutoUploadEvent(final boolean isAutoUploadTurnedOn) {
        super(TYPE);
        mData = new Data(isAutoUploadTurnedOn);
    }

    /**
     * TrackEvent method.
     *
     * @param isAutoUploadTurnedOn The Auto Upload ON/OFF state.
     */
    public static void trackEvent(final boolean isAutoUploadTurnedOn) {
        IddAlbumAmazonSettingsAutoUploadEvent
                event = new IddAlbumAmazonSettingsAutoUploadEvent(isAutoUploadTurnedOn);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * The annotation, not the field name, sets the payload key.
         */
        @SerializedName("is_auto_upload_turned_on")
        private final boolean mIsAutoUploadTurnedOn;

        Data(final boolean isAutoUploadTurnedOn) {
            mIsAutoUploadTurnedOn = isAutoUploadTurnedOn;
        }
    }
}
