package com.sonyericsson.album.fullscreen;

/**
 * This interface is used from the presentation to tell Browser when next step can be done.
 */
public interface SteppingCondition {

    /**
     * If the condition is fulfilled the browse to next position and state will be updated.
     * @return true if the condition is fulfilled.
     */
    boolean isFulfilled();

    /**
     * If the condition is active the browse will stop browsing at downloading items.
     * @return true if the condition is active.
     */
    boolean isActive();
}
