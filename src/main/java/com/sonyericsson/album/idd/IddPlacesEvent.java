/*
 * Reports the map view type and an item count for the places screen, sending one event per
 * trackEvent call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddPlacesEvent extends BaseEvent {

    private static final String TYPE = "AlbumPlaces";

    public static void trackEvent(PlacesViewType placesViewType, int count) {
        IddPlacesEvent iddPlacesEvent = new IddPlacesEvent(placesViewType, count);
        DataSenderManager.getInstance().sendEvent(iddPlacesEvent);
    }

    @SerializedName("data")
    private final Data mPlacesData;

    private IddPlacesEvent(PlacesViewType placesViewType, int count) {
        super(TYPE);
        // The enum is stored as the text from getString, so placesViewType must not be null or
        // this line throws NullPointerException.
        mPlacesData = new Data(placesViewType.getString(), count);
    }

    private static class Data {

        @SerializedName("map_view_type")
        private final String mViewType;

        @SerializedName("total_num")
        private final int mCount;

        Data(String viewType, int count) {
            mViewType = viewType;
            mCount = count;
        }
    }

    /**
     * Each constant carries the text written to map_view_type, e.g. SATELLITE gives "satellite".
     */
    public enum PlacesViewType {
        CLASSIC("classic"),
        SATELLITE("satellite");

        private final String mText;

        PlacesViewType(String text) {
            mText = text;
        }

        public String getString() {
            return mText;
        }
    }
}
