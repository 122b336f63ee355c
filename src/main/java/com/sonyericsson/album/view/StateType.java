package com.sonyericsson.album.view;

/**
 * Defines the state of a view.
 * A view can only be one of:
 * <p>
 * Static views
 * <li>{@link #ALBUM}
 * <li>{@link #LIST}
 * <li>{@link #GRID}
 * <p>
 * Transitioning / incoming view
 * <li>{@link #TOWARDS_ALBUM_CLEAR}
 * <li>{@link #TOWARDS_ALBUM}
 * <li>{@link #TOWARDS_LIST_CLEAR}
 * <li>{@link #TOWARDS_GRID}
 * <li>{@link #TOWARDS_LIST}
 * <p>
 * Transitioning / outgoing view
 * <li>{@link #GOING_HOME}
 * <li>{@link #GOING_BACK}
 * <li>{@link #LAUNCH_ACTIVITY}
 */
public enum StateType {

    /**
     * At top level, shows the grid of media items
     * grouped depending on the time in descending order.
     * This is the first view shown when the application starts.
     */
    GRID,

    /**
     * On third level, shows a grid of images that are
     * similar to each other.
     */
    LIST,

    /**
     * On top level, shows of a list of media items
     * with headers for which time and location range
     * they belong to.
     * <p>
     * On second level, shows of media items that belong to
     * the same image set.
     */
    ALBUM,

    /**
     * Used when transitioning from a static state to another state.
     */
    GOING_BACK,

    /**
     * Used when transitioning to Home view.
     */
    GOING_HOME,

    /**
     * Used when transitioning from a another state than {@link #LIST}
     * as well as {@link #TOWARDS_LIST_CLEAR}
     * to the {@link #LIST} state and the list back stack
     * is to be cleared. The list back stack only contains the
     * images that were present when last leaving the {@link #LIST} state
     * that started the current visit.
     */
    TOWARDS_LIST_CLEAR,

    /**
     * Used when transitioning from a another state than {@link #ALBUM}
     * or another run of {@link #ALBUM} to the {@link #ALBUM} state and the
     * associated clearing of the back stack. This can be from
     * {@link #GRID}, {@link #LIST}, or {@link #ALBUM}
     * to a new run of {@link #ALBUM}.
     */
    TOWARDS_ALBUM_CLEAR,

    /**
     * Used when transitioning to the {@link #GRID} state.
     */
    TOWARDS_GRID,

    /**
     * Used when transitioning from a another state than {@link #LIST}
     * and not {@link #TOWARDS_LIST_CLEAR} to the {@link #LIST} state,
     * i.e. when the LIST is part of a flow where the list back stack already
     * contains items.
     */
    TOWARDS_LIST,

    /**
     * Used when transitioning from a another state than {@link #ALBUM}
     * and not {@link #TOWARDS_ALBUM_CLEAR} to the {@link #ALBUM} state,
     * i.e. when the ALBUM is part of a flow where the album back stack already
     * contains items.
     */
    TOWARDS_ALBUM,

    /**
     * Used when transitioning to a another Activity than Album main Activity.
     */
    LAUNCH_ACTIVITY,

    /**
     * Same as {@link StateType#TOWARDS_ALBUM} but forces back navigation to
     * the current list of albums instead of back stack navigation.
     */
    TOWARDS_ALBUM_FORCE_BACK_TO_OTHER_ALBUM
}
