/*
 * Reports a screen by name, sending one event with a screen payload per trackEvent call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddScreenEvent extends BaseEvent {

    private static final String TYPE = "AlbumScreen";

    public static void trackEvent(String name) {
        IddScreenEvent iddScreenEvent = new IddScreenEvent(name);
        DataSenderManager.getInstance().sendEvent(iddScreenEvent);
    }

    @SerializedName("data")
    private final Data mScreenData;

    /**
     * Unlike the sibling screen events, this constructor is public, so an instance can be built
     * without being sent.
     */
    public IddScreenEvent(String name) {
        super(TYPE);
        mScreenData = new Data(name);
    }

    private static class Data {

        @SerializedName("screen")
        private final String mScreen;

        Data(String name) {
            this.mScreen = name;
        }
    }
}
