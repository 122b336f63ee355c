package com.velnenor.album.cinema.idd.event;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * Holds an IDD event regarding application launch.
 */
public class IddLaunchEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveLaunchEvent";

    /**
     * These are Integer rather than int so the counts stay null until IddLaunchEventTask fills
     * them in; a null count is kept distinct from zero.
     */
    @SerializedName("number_of_final_films")
    private Integer mNumberOfFinalFilms;
    @SerializedName("number_of_projects")
    private Integer mNumberOfProjects;
    @SerializedName("launch_from")
    private String mLaunchFrom;

    /**
     * Only the launch source is set here; both counts stay null until their setters run.
     */
    public static IddLaunchEvent create() {
        return new IddLaunchEvent(null);
    }

    /**
     * Constructor.
     * @param launchFrom The screen name which the user came from.
     */
    public IddLaunchEvent(@Nullable IddScreenName launchFrom) {
        // A null launchFrom falls back to IddScreenName.UNKNOWN, the same fallback from() uses.
        mLaunchFrom = IddValues.toString(launchFrom, IddScreenName.UNKNOWN);
    }

    /**
     * Sets the screen name which the user came from.
     * @param name The screen name which the user came from.
     * @return {@code this}.
     */
    public IddLaunchEvent from(@Nullable IddScreenName name) {
        mLaunchFrom = IddValues.toString(name, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets the number of final films.
     * @param numberOfFinalFilms The number of final films.
     * @return {@code this}.
     */
    public IddLaunchEvent numberOfFinalFilms(Integer numberOfFinalFilms) {
        mNumberOfFinalFilms = numberOfFinalFilms;
        return this;
    }

    /**
     * Sets the number of projects.
     * @param numberOfProjects The number of projects.
     * @return {@code this}.
     */
    public IddLaunchEvent numberOfProjects(Integer numberOfProjects) {
        mNumberOfProjects = numberOfProjects;
        return this;
    }

    /**
     * Sends this event via {@link IddManager}.
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
