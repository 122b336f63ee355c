package com.sonyericsson.album.scenic.component.scroll;

/**
 * Interface for user-initiated auto scrolling in a
 * {@link com.sonyericsson.scenic.component.scroll.ScrollableView}.
 */
public interface AutoScrollListener {

    /**
     * Performs an auto scroll in a
     * {@link com.sonyericsson.scenic.component.scroll.ScrollableView}.
     *
     * @param distanceX How long to scroll on the X axis, in view coordinates.
     * @param distanceY How long to scroll on the Y axis, in view coordinates.
     * @param duration How long time the scrolling should take in total. In seconds.
     */
    void autoScroll(float distanceX, float distanceY, float duration);
}
