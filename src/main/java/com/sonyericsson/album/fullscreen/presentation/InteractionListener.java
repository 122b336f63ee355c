package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.KeyEventListener;
import com.sonyericsson.scenic.math.Ray;

/**
 * Touch and key callbacks for a fullscreen presentation. Boolean results tell whether the event
 * was consumed.
 */
public interface InteractionListener extends KeyEventListener {
    public void onDown(float x, float y);

    public boolean onBack();

    public boolean onBeginScale(float focusX, float focusY);

    /**
     * ImageZoomMode treats scale as a factor applied to the current scale on each event. The focus
     * and scroll values are offsets in the same units as the image position.
     */
    public boolean onScale(Ray positionRay, float focusX, float focusY,
            float currentScrollX, float currentScrollY, float scale, float move);

    public void onEndScale();

    public boolean onDoubleTap(float x, float y);

    /**
     * Defines a callback called when user interaction is ending, e.g release finger.
     */
    public void onUp();

    /**
     * Listener called on fling gesture, given the fling velocity in X and Y.
     *
     * @param velocityX The fling velocity in X direction.
     * @param velocityY The fling velocity in Y direction.
     * @return true if the event is consumed, else false
     */
    public boolean onFling(float velocityX, float velocityY);

    /**
     * Callback called when a user initiated scrolling is taking place, e.g one finger dragging.
     *
     * @param distanceX The horizontal scroll distance.
     * @param distanceY The vertical scroll distance.
     * @param velocityX The current scroll velocity in X direction.
     * @param velocityY The current scroll velocity in Y direction.
     * @return true if the event is consumed, else false
     */
    public boolean onScroll(float distanceX, float distanceY, float velocityX, float velocityY);

}
