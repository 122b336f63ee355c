package com.velnenor.album.cinema.idd.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.album.cinema.idd.value.IddScreenName;

/**
 * This class manages a process of sending screen events to the IDD Service.
 */
public interface IddScreenEventManager {

    /**
     * Sets the number of entries on the screen and sends an event to the IDD Service.
     *
     * @param nContents The number of entries.
     */
    void onContentShown(@Nullable Integer nContents);

    /**
     * Sets a name of the current screen.
     *
     * @param screenName The name of the screen.
     */
    void setScreenName(@NonNull IddScreenName screenName);

    /**
     * Sets which screen the current activity comes from.
     * <p>
     *     Since this method overwrites the last launch-from screen,
     * call this method before accidental overwriting
     * in your onCreate method.
     * e.g. Call this method before starting overlay activity.
     * </p>
     * @param launchedFrom The name of the screen where the user comes from.
     */
    void setLaunchedFrom(@NonNull IddScreenName launchedFrom);

    /**
     * Handles overlay Activity Start.
     * <p>
     *     Marks that an overlay activity is started,
     * so that the resume/pause logic will be slightly different.
     * </p>
     */
    void onStartOverlayActivity();

}
