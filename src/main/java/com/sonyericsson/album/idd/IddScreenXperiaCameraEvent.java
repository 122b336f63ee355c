/*
 * Reports a camera-related screen by name, sending one event with a screen payload per trackEvent
 * call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddScreenXperiaCameraEvent extends BaseEvent {

    private static final String TYPE = "AlbumScreenXperiaCamera";

    public static void trackEvent(String name) {
        IddScreenXperiaCameraEvent iddScreenXperiaCameraEvent = new IddScreenXperiaCameraEvent(
                name);
        DataSenderManager.getInstance().sendEvent(iddScreenXperiaCameraEvent);
    }

    @SerializedName("data")
    private final Data mScreenData;

    /**
     * Private, so the static trackEvent is the only way to build and send this event.
     */
    private IddScreenXperiaCameraEvent(String name) {
        super(TYPE);
        mScreenData = new Data(name);
    }

    /**
     * Payload nested under data, holding the name as given, with no formatting or null check.
     */
    private static class Data {

        @SerializedName("screen")
        private final String mScreen;

        Data(String name) {
            this.mScreen = name;
        }
    }
}
