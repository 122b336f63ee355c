/*
 * Reports the drawer screen by name, sending one event with a screen payload per trackEvent call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddScreenDrawerEvent extends BaseEvent {

    private static final String TYPE = "AlbumScreenDrawer";

    public static void trackEvent(String name) {
        IddScreenDrawerEvent iddScreenPlacesSearchFromEvent = new IddScreenDrawerEvent(name);
        DataSenderManager.getInstance().sendEvent(iddScreenPlacesSearchFromEvent);
    }

    @SerializedName("data")
    private final Data mScreenData;

    private IddScreenDrawerEvent(String name) {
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
