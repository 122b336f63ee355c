package com.sonyericsson.album.view;

/**
 * View elements may implement this interface to enable later validation of touch events.
 */
public interface TouchValidator {
    /**
     * Returns whether a touch event is valid or not.
     * @return true if a touch event is valid and should be consumed, false if it should not be
     *         consumed.
     */
    public boolean isTouchValid();
}
