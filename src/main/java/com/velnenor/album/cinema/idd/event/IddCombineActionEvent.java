package com.velnenor.album.cinema.idd.event;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddCombineEventType;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * Holds an IDD event of combine action.
 */
public class IddCombineActionEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveCreateFilmEvent";

    /**
     * Gson writes this field under the JSON key "event_type", so renaming the key changes the
     * payload the IDD side receives.
     */
    @SerializedName("event_type")
    private String mEventType;
    @SerializedName("number_of_contents")
    private int mNumberOfContents;

    /**
     * Returns an {@link IddCombineActionEvent} instance.
     *
     * @return an {@link IddCombineActionEvent} instance.
     */
    public static IddCombineActionEvent create() {
        // Starts with a null type, which falls back to UNKNOWN, and a zero count; events()
        // replaces both before sending.
        return new IddCombineActionEvent(null, 0);
    }

    /**
     * Constructs with specifying event type and number of contents.
     *
     * @param eventType Type of the event.
     * @param numberOfContents Number of contents.
     */
    public IddCombineActionEvent(@Nullable IddCombineEventType eventType, int numberOfContents) {
        mEventType = IddValues.toString(eventType, IddCombineEventType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * Sets event type and number of contents and returns itself.
     *
     * @param eventType Type of the event.
     * @param numberOfContents Number of contents.
     * @return itself.
     */
    public IddCombineActionEvent events(@Nullable IddCombineEventType eventType, int numberOfContents) {
        mEventType = IddValues.toString(eventType, IddCombineEventType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Sends this event to IDD.
     */
    public void send() {
        // The whole object is handed over as the event body, so every annotated field becomes part
        // of the payload.
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
