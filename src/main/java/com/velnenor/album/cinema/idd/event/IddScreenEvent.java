package com.velnenor.album.cinema.idd.event;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * Holds an IDD event of screen transition.
 */
public class IddScreenEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveScreenEvent";

    /**
     * The identifier to represent unknown package name in an IDD event.
     */
    private static final String UNKNOWN_PACKAGE = "unknown";

    /**
     * Stays null unless from() is called, because the constructor sets only the destination
     * screen.
     */
    @SerializedName("screen_from")
    private String mScreenFrom;
    @SerializedName("screen_to")
    private String mScreenTo;
    /**
     * This is an Integer so the count can stay null for screens that report no entries, which is
     * distinct from a count of zero.
     */
    @SerializedName("number_of_contents")
    private Integer mNumberOfContents;

    /**
     * Returns an {@link IddScreenEvent} instance.
     *
     * @return an {@link IddScreenEvent} instance.
     */
    public static IddScreenEvent create() {
        // Both the target screen and the count start as null; the screen falls back to UNKNOWN
        // while the count stays null.
        return new IddScreenEvent(null, null);
    }

    /**
     * Constructor.
     *
     * @param screen The screen the user moved to.
     * @param nContents The number of entries on the screen.
     */
    public IddScreenEvent(@Nullable IddScreenName screen, @Nullable Integer nContents) {
        mScreenTo = IddValues.toString(screen, IddScreenName.UNKNOWN);
        mNumberOfContents = nContents;
    }

    /**
     * Sets the next screen.
     *
     * @param screen The next screen.
     * @return {@code this} instance.
     */
    public IddScreenEvent to(@Nullable IddScreenName screen) {
        mScreenTo = IddValues.toString(screen, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets the previous screen.
     *
     * @param screen The previous screen.
     * @return {@code this} instance.
     */
    public IddScreenEvent from(@Nullable IddScreenName screen) {
        // This is set only when a caller knows the source screen; IddScreenEventDelegate sets it
        // at most once per launch.
        mScreenFrom = IddValues.toString(screen, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets the number of entries.
     *
     * @param number The number of entries.
     * @return {@code this} instance.
     */
    public IddScreenEvent contentNum(Integer number) {
        mNumberOfContents = number;
        return this;
    }

    /**
     * Sends event to the IDD Service.
     *
     * @see IddManager
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
