package com.velnenor.album.cinema.idd.event;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * The event sent when the user deletes items.
 */
public class IddDeleteActionEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveDeleteEvent";

    /**
     * The JSON keys come from these annotations, not the field names, and they are the same keys
     * the favorite and share events use.
     */
    @SerializedName("screen")
    private String mScreenName;
    @SerializedName("number_of_contents")
    private int mNumberOfContents;
    @SerializedName("content_type")
    private String mContentType;

    /**
     * Returns an {@link IddDeleteActionEvent} instance.
     * @return an {@link IddDeleteActionEvent} instance.
     */
    public static IddDeleteActionEvent create() {
        // A null screen and a null content type fall back to their UNKNOWN values and the count
        // starts at 0, so an event sent without setters reports UNKNOWN rather than null.
        return new IddDeleteActionEvent(null, 0, null);
    }

    /**
     * Constructor.
     * @param screenName Screen name when the items were deleted.
     * @param numberOfContents The number of deleted items.
     * @param contentType The type of the deleted items.
     */
    public IddDeleteActionEvent(@Nullable IddScreenName screenName, int numberOfContents,
            @Nullable IddContentType contentType) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
    }

    /**
     * Sets a screen name when the items were deleted.
     * @param name The screen name when the items were deleted.
     * @return {@code this}.
     */
    public IddDeleteActionEvent from(@Nullable IddScreenName name) {
        mScreenName = IddValues.toString(name, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets the type and the number of the deleted items.
     * @param contentType The type of the deleted items.
     * @param numberOfContents The number of the deleted items.
     * @return {@code this}.
     */
    public IddDeleteActionEvent contents(@Nullable IddContentType contentType, int numberOfContents) {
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
