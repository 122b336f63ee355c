/*
 * Builds a tracking event with a fixed type whose payload holds a single event name, and hands it
 * to the shared DataSenderManager instance for sending. Because the constructor is private,
 * trackEvent is the only way to create one.
 */
package com.sonyericsson.album.actionlayer.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Event to post IDD message when user clicks upon a media in Action Layer.
 */
public class IddActionLayerEvent extends BaseEvent {

    private static final String TYPE = "AlbumActionLayer";

    public static void trackEvent(final String eventName) {
        IddActionLayerEvent event = new IddActionLayerEvent(eventName);
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Data container.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static class Data {
        @SerializedName("event")
        private final String mEvent;

        Data(final String eventName) {
            mEvent = eventName;
        }
    }

    /**
     * Gson writes this under the key data, so the event name nests as data.event.
     */
    @SerializedName("data")
    private final Data mData;

    private IddActionLayerEvent(final String eventName) {
        super(TYPE);
        mData = new Data(eventName);
    }

}
