package com.velnenor.album.cinema.debug;

/**
 * Tag for logging. Common tag {@value #APP} is prepended to a more detailed tag name associated with
 * a specific feature or other component.
 */
public class LogTag {
    /**
     * Common tag for a whole app.
     */
    public static final String APP = "AlbumCinema";

    /**
     * Tag for IDD. Common tag {@value #APP} is prepended to a more detailed tag name associated with
     * a specific feature or other component.
     */
    public static final String IDD = APP + "[ IDD]";
}
