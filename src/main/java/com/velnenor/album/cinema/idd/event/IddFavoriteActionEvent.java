package com.velnenor.album.cinema.idd.event;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * The event sent when the user marks/un-marks items as favorites.
 */
public class IddFavoriteActionEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveAddFlagsEvent";

    /**
     * These are the same JSON keys the delete and share events use, so only the event name tells
     * the payloads apart.
     */
    @SerializedName("screen")
    private String mScreenName;
    @SerializedName("number_of_contents")
    private int mNumberOfContents;
    @SerializedName("content_type")
    private String mContentType;

    /**
     * Returns an {@link IddFavoriteActionEvent} instance.
     * @return an {@link IddFavoriteActionEvent} instance.
     */
    public static IddFavoriteActionEvent create() {
        // A null screen and a null type fall back to UNKNOWN, and the count starts at 0.
        return new IddFavoriteActionEvent(null, 0, null);
    }

    /**
     * Constructor.
     * @param screenName Screen name on which the items were/were not marked as favorites.
     * @param numberOfContents The number of the items.
     * @param contentType The type of the items.
     */
    public IddFavoriteActionEvent(@Nullable IddScreenName screenName, int numberOfContents,
            @Nullable IddContentType contentType) {
        // The constructor and both setters apply the same UNKNOWN fallback, so null is accepted on
        // every path.
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
    }

    /**
     * Sets a screen name on which the items were/were not marked as favorites.
     * @param name Screen name on which the items were/were not marked as favorites.
     * @return {@code this}.
     */
    public IddFavoriteActionEvent from(@Nullable IddScreenName name) {
        mScreenName = IddValues.toString(name, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets the type and the number of the items.
     * @param contentType The type of the items.
     * @param numberOfContents The number of the items.
     * @return {@code this}.
     */
    public IddFavoriteActionEvent contents(@Nullable IddContentType contentType, int numberOfContents) {
        // Type and count are replaced together, so a later call discards both earlier values.
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Sends this event via {@link IddManager}.
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
