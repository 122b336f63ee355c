package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Sends an analytics event on favorite actions in Cinema.
 */
public class IddCinemaFavoriteActionEvent {

    /**
     * Event name passed to BaseEvent when the event is sent.
     */
    private static final String EVENT_NAME = "CinemaArchiveAddFlagsEvent";

    /**
     * Create a favorite event.
     *
     * @return a new event
     */
    public static IddCinemaFavoriteActionEvent create() {
        // Starts as an unknown screen with 0 contents and an unknown type. Callers fill it in
        // through from() and contents().
        return new IddCinemaFavoriteActionEvent(null, 0, null);
    }

    /**
     * IddEvent data class,
     */
    public class IddEvent extends BaseEvent {
        @SerializedName("data")
        private final Object mData;

        IddEvent(@Nullable String eventName, Object data) {
            super(eventName);
            mData = data;
        }
    }

    @SerializedName("screen") private String mScreenName;
    @SerializedName("number_of_contents") private int mNumberOfContents;
    @SerializedName("content_type") private String mContentType;

    /**
     * Constructs a IDD favorite action event.
     *
     * @param screenName IddCinemaScreenName
     * @param numberOfContents int
     * @param contentType IddCinemaContentType
     */
    public IddCinemaFavoriteActionEvent(@Nullable IddCinemaScreenName screenName, int numberOfContents, @Nullable IddCinemaContentType contentType) {
        // A null argument is stored as UNKNOWN's string, so the screen and type fields are never
        // null.
        mScreenName = IddCinemaHelper.toString(screenName, IddCinemaScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
    }

    /**
     * "From" screen name.
     *
     * @param screenName IddCinemaScreenName
     * @return self
     */
    public IddCinemaFavoriteActionEvent from(@Nullable IddCinemaScreenName screenName) {
        mScreenName = IddCinemaHelper.toString(screenName, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    /**
     * Content type and number of contents.
     *
     * @param contentType IddCinemaContentType
     * @param numberOfContents int
     * @return self
     */
    public IddCinemaFavoriteActionEvent contents(@Nullable IddCinemaContentType contentType, int numberOfContents) {
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Send the IddCinemaFavoriteActionEvent event.
     */
    public void trackEvent() {
        // Wraps this object as the data of a new envelope each time it is called.
        DataSenderManager.getInstance().sendEvent(new IddEvent(EVENT_NAME, this));
    }
}
