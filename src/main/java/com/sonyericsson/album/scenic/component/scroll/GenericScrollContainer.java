package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.SelectionMode;

/**
 * A container implemented by several scroll containers shown in albums.
 */
public interface GenericScrollContainer {

    /**
     * Only for assertion checks. Will always return true if asserts are turned off.
     * @return true if active.
     */
    boolean isActive();

    /**
     * Gets the current scroll position.
     * @return the scroll position.
     */
    float getScrollPos();

    /**
     * Gets the selection mode of the container.
     *
     * @return the selection mode.
     */
    SelectionMode getSelectionMode();

    /**
     * Gets a value representing the screen x- or y-position of an item.
     * @param idx the media index of the item.
     * @return the screen position.
     */
    float getItemScreenPosition(int idx);


    /**
     * Add a listener for scroll events.
     * @param listener the listener.
     */
    void addScrollListener(Listener listener);

    /**
     * Remove a listener for scroll events.
     * @param listener the listener.
     */
    void removeScrollListener(Listener listener);

    /**
     * Listener for scroll events.
     */
    interface Listener {

        /**
         * Called when the container is scrolled.
         * @param scrollPos the current scroll position.
         * @param velocity the current scroll speed. (for tracking)
         */
        void onScrolledContainer(float scrollPos, float velocity);

        /**
         * Called when the container is over scrolled.
         * @param amount how far the scroll exceeds its max limit.
         */
        void onOverscroll(float amount);
    }
}
