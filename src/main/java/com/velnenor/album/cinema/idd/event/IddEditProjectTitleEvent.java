package com.velnenor.album.cinema.idd.event;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;

/**
 * Holds an IDD event regarding editing project title.
 */
public class IddEditProjectTitleEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveEditProjectTitle";

    /**
     * Serialized as "is_edit_completed"; false means the user did not set a new title.
     */
    @SerializedName("is_edit_completed")
    private boolean mIsEditCompleted;

    /**
     * Defaults to not completed; call isEditCompleted(true) before send() once the user has set a
     * new title.
     */
    public static IddEditProjectTitleEvent create() {
        return new IddEditProjectTitleEvent(false);
    }

    /**
     * Constructor.
     * @param isEditCompleted Whether the user set the new title.
     */
    public IddEditProjectTitleEvent(boolean isEditCompleted) {
        mIsEditCompleted = isEditCompleted;
    }

    /**
     * Sets if the user set the new project title.
     * @param isCompleted Whether the user set the new title.
     * @return {@code this}
     */
    public IddEditProjectTitleEvent isEditCompleted(boolean isCompleted) {
        mIsEditCompleted = isCompleted;
        return this;
    }

    /**
     * Sends this event via {@link IddManager}.
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
