package com.sonyericsson.album.scenic.component.scroll;

/**
 * Interface to the glowing edge effect
 */
public interface GlowController {
    /**
     * set how much of the edge is supposed to glow
     *
     * @param levelDelta the length that glows
     */
    void setGlowLevel(float levelDelta);

    /**
     * start the fling glow.
     */
    void startOnFling();

    /**
     * start the scroll glow.
     */
    void startOnScroll();

    /**
     * stop the scroll glow.
     */
    void stopScroll();

    /**
     * set the dimension of the glowing plane.
     *
     * @param scrolledItemWidth the width of the player Area
     * @param scrolledItemHeight the height of the player Area
     */
    void setDimensions(float scrolledItemWidth, float scrolledItemHeight);
}
