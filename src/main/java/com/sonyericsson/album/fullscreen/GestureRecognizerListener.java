package com.sonyericsson.album.fullscreen;

/**
 * Interface for handling gestures.
 */
public interface GestureRecognizerListener {

    /**
     * Handles onDown event.
     *
     * @param x X event coordinate.
     * @param y Y event coordinate.
     */
    void onDown(float x, float y);

    /**
     * Handles onUp event.
     */
    void onUp();

    /**
     * Handles single tap confirmed event.
     *
     * @param x X event coordinate.
     * @param y Y event coordinate.
     * @return true if handled.
     */
    boolean onSingleTapConfirmed(float x, float y);

    /**
     * Handles double tap event.
     *
     * @param x X event coordinate.
     * @param y Y event coordinate.
     * @return true if handled.
     */
    boolean onDoubleTap(float x, float y);

    /**
     * Handles scroll event.
     *
     * @param distanceX scroll distance in x direction.
     * @param distanceY scroll distance in y direction.
     * @param originDistanceX total scroll distance in x direction of this gesture.
     * @param originDistanceY total scroll distance in y direction of this gesture.
     * @return true if handled.
     */
    boolean onScroll(float distanceX, float distanceY, float originDistanceX, float originDistanceY);

    /**
     * Handles fling event.
     *
     * @param velocityX fling velocity in x direction.
     * @param velocityY fling velocity in y direction.
     * @return true if handled.
     */
    boolean onFling(float velocityX, float velocityY);

    /**
     * Handles scale event.
     *
     * @param x X center coordinate.
     * @param y Y center coordinate.
     * @param scale scale factor.
     * @return true if handled.
     */
    boolean onScale(float x, float y, float scale);

    /**
     * Handles scale begin event.
     *
     * @param x X center coordinate.
     * @param y Y center coordinate.
     * @return true if handled.
     */
    boolean onScaleBegin(float x, float y);

    /**
     * Handles scale end event.
     */
    void onScaleEnd();

    /**
     * Handles onSingleTapUp event.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return true if event is consumed, otherwise false
     */
    boolean onSingleTapUp(float x, float y);

    /**
     * Handles long press event.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    void onLongPress(float x, float y);

    /**
     * Handles hover enter.
     *
     * @param x Hover event x coordinate.
     * @param y Hover event y coordinate.
     */
    void onHoverEnter(float x, float y);

    /**
     * Handles hover exit.
     */
    void onHoverExit();

}
