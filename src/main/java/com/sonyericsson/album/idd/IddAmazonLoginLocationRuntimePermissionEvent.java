/*
 * Reports whether the location runtime permission was allowed as an analytics event. trackEvent
 * wraps the flag in Data under the "data" key and hands the event to the DataSenderManager
 * singleton.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Login Location Runtime Permission Event.
 */
public class IddAmazonLoginLocationRuntimePermissionEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonLoginLocationRuntimePermission";
    @SerializedName("data")
    private final Data mData;

    /**
     * The constructor is private, so events are only created by trackEvent.
     */
    private IddAmazonLoginLocationRuntimePermissionEvent(final boolean isAllowed) {
        super(TYPE);
        mData = new Data(isAllowed);
    }

    /**
     * TrackEvent method.
     *
     * @param isAllowed The Allowed state.
     */
    public static void trackEvent(final boolean isAllowed) {
        IddAmazonLoginLocationRuntimePermissionEvent
                event = new IddAmazonLoginLocationRuntimePermissionEvent(isAllowed);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * The key is_allowed comes from this annotation rather than from the field name.
         */
        @SerializedName("is_allowed")
        private final boolean mIsAllowed;

        Data(final boolean isAllowed) {
            mIsAllowed = isAllowed;
        }
    }

}
