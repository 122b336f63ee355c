package com.sonyericsson.album.fullscreen;

/**
 * Interface for handling key events.
 */
public interface KeyEventListener {

    /**
     * Handles downKey event.
     *
     * @return true if handled.
     */
    boolean onKeyDown();

    /**
     * Handles upKey event.
     *
     * @return true if handled.
     */
    boolean onKeyUp();

    /**
     * Handles leftKey event.
     *
     * @return true if handled.
     */
    boolean onKeyLeft();

    /**
     * Handles rightKey event.
     *
     * @return true if handled.
     */
    boolean onKeyRight();

    /**
     * Handles enterKey event.
     *
     * @return true if handled.
     */
    boolean onKeyEnter();

    /**
     * Handles backKey event.
     *
     * @return true if handled.
     */
    boolean onKeyBack();

    /**
     * Handles menuKey event.
     *
     * @return true if handled.
     */
    boolean onKeyMenu();

}
