package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Sends an analytics event for when the screen in Cinema app changes.
 */
public class IddCinemaScreenEvent {
    private static final String EVENT_NAME = "CinemaArchiveScreenEvent";
    private static final String UNKNOWN_PACKAGE = "unknown";

    /**
     * Create a screen event.
     *
     * @return a new event
     */
    public static IddCinemaScreenEvent create() {
        // The destination becomes UNKNOWN's string, while the number of contents stays null.
        return new IddCinemaScreenEvent(null, null);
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

    /**
     * Unlike screen_to, this stays null until from() is called.
     */
    @SerializedName("screen_from") private String mScreenFrom;
    @SerializedName("screen_to") private String mScreenTo;
    /**
     * An Integer rather than an int, so "no count" can be left null. With Gson's default settings
     * a null field is left out of the output.
     */
    @SerializedName("number_of_contents") private Integer mNumberOfContents;

    /**
     * Constructs a IDD screen action event.
     *
     * @param screenTo IddCinemaScreenName
     * @param numberOfContents Integer
     */
    public IddCinemaScreenEvent(@Nullable IddCinemaScreenName screenTo, @Nullable Integer numberOfContents) {
        mScreenTo = IddCinemaHelper.toString(screenTo, IddCinemaScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * "To" screen name.
     *
     * @param screenTo IddCinemaScreenName
     * @return self
     */
    public IddCinemaScreenEvent to(@Nullable IddCinemaScreenName screenTo) {
        mScreenTo = IddCinemaHelper.toString(screenTo, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    /**
     * "From" screen name.
     *
     * @param screenFrom IddCinemaScreenName
     * @return self
     */
    public IddCinemaScreenEvent from(@Nullable IddCinemaScreenName screenFrom) {
        mScreenFrom = IddCinemaHelper.toString(screenFrom, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    /**
     * Number of Content.
     * @param numberOfContents Integer
     * @return self
     */
    public IddCinemaScreenEvent contentNum(Integer numberOfContents) {
        // A null argument is stored as given, unlike the screen setters, which fall back to
        // UNKNOWN.
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Send the IddCinemaScreenEvent event.
     */
    public void trackEvent() {
        DataSenderManager.getInstance().sendEvent(new IddEvent(EVENT_NAME, this));
    }
}
