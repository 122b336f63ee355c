package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Sends an analytics event when launching Editor.
 */
public class IddCinemaLaunchEditorEvent {
    private static final String EVENT_NAME = "CinemaArchiveLaunchEditor";
    /**
     * Marker string made available to callers.
     */
    public static final String TRIMMED_VIDEO = "-edited-";

    /**
     * Create a launch editor event.
     *
     * @return a new event
     */
    public static IddCinemaLaunchEditorEvent create() {
        // Defaults to the first trim; setIsFirstTrim() can change that before sending.
        return new IddCinemaLaunchEditorEvent(true);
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
     * Written as is_first_trim inside the "data" object.
     */
    @SerializedName("is_first_trim") private boolean mIsFirstTrim;

    /**
     * Constructs a IDD launch editor action event.
     *
     * @param isFirstTrim if this is the first trim in this file true, otherwise, for the following times, false.
     */
    public IddCinemaLaunchEditorEvent(boolean isFirstTrim) {
        mIsFirstTrim = isFirstTrim;
    }

    /**
     * Is the editor launched the first time.
     *
     * @param isFirstTrim if this is the first trim in this file true, otherwise, for the following times, false.
     * @return self
     */
    public IddCinemaLaunchEditorEvent setIsFirstTrim(boolean isFirstTrim) {
        mIsFirstTrim = isFirstTrim;
        return this;
    }

    /**
     * Send the IddCinemaLaunchEditorEvent event.
     */
    public void trackEvent() {
        // Wraps this object as the data of a new envelope each time it is called.
        DataSenderManager.getInstance().sendEvent(new IddEvent(EVENT_NAME, this));
    }
}
