package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Sends an analytics event on play actions in Cinema.
 */
public class IddCinemaPlayEvent {

    private static final String EVENT_NAME = "CinemaArchivePlayEvent";

    /**
     * Create a play event.
     *
     * @return a new event
     */
    public static IddCinemaPlayEvent create() {
        // Starts with the UNKNOWN content type until contentType() is called.
        return new IddCinemaPlayEvent(null);
    }

    /**
     * IddEvent data class.
     */
    public class IddEvent extends BaseEvent {
        @SerializedName("data")
        private final Object mData;

        IddEvent(@Nullable String eventName, Object data) {
            super(eventName);
            mData = data;
        }
    }

    @SerializedName("content_type") private String mContentType;

    /**
     * Constructs a IDD play action event.
     *
     * @param contentType IddCinemaContentType
     */
    public IddCinemaPlayEvent(@Nullable IddCinemaContentType contentType) {
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
    }

    /**
     * Which content has been played.
     *
     * @param contentType IddCinemaContentType
     * @return self
     */
    public IddCinemaPlayEvent contentType(@Nullable IddCinemaContentType contentType) {
        // A null argument is stored as UNKNOWN's string, never as null.
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
        return this;
    }

    /**
     * Send the IddCinemaPlayEvent event.
     */
    public void trackEvent() {
        // Wraps this object as the data of a new envelope each time it is called.
        DataSenderManager.getInstance().sendEvent(new IddEvent(EVENT_NAME, this));
    }
}
