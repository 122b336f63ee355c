/*
 * Reports the folder screen by name, sending one event with a screen payload per trackEvent call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddScreenFolderEvent extends BaseEvent {

    private static final String TYPE = "AlbumScreenFolder";

    public static void trackEvent(String name) {
        IddScreenFolderEvent iddScreenPlacesSearchFromEvent = new IddScreenFolderEvent(name);
        DataSenderManager.getInstance().sendEvent(iddScreenPlacesSearchFromEvent);
    }

    @SerializedName("data")
    private final Data mScreenData;

    private IddScreenFolderEvent(String name) {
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
