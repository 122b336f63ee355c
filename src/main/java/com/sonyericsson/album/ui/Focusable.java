package com.sonyericsson.album.ui;

/**
 * Interface for an object that can be focused.
 */
public interface Focusable {

    /**
     * Set focus to this object.
     * @param doFocus whether to get focus (true), or remove focus (false)
     */
    void setFocused(boolean doFocus);
}
