package com.sonyericsson.album.scenic.component.scroll;

/**
 * Animator that is controlled by overscroll and can be stopped and resumed.
 */
public interface OverscrollAnimator {

    /**
     * Add more overscroll, increasing the animation.
     *
     * @param diff The amount of overscrolling to add, its sign gives the direction.
     */
    void addOverscroll(float diff);

    /**
     * Remove overscroll, decreasing the animation.
     *
     * @param diff The amount of overscrolling to remove.
     */
    void removeOverscroll(float diff);

    /**
     * Call to stop increase/decreasing the overscroll value and finish the animation.
     */
    void stopOverscroll();

    /**
     * Get the current overscroll value, negative is left/up, positive is right/down.
     *
     * @return Current overscroll value.
     */
    float getOverscroll();

    /**
     * Check if the animator is currently active or not.
     * Note: if it returns true the update method should be called for each frame and
     * the value of getOverscroll() should be used to animate.
     *
     * @return true if the animator can be updated.
     */
    boolean isActive();

    /**
     * Update the current animation with new delta time.
     * @param dt Delta time in seconds since last update.
     */
    void update(float dt);
}
