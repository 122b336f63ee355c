package com.sonyericsson.album;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interface that defines user input event callbacks.
 */
public interface UserInputListener {

    /**
     * Accessibility - Notification that the focus state of one of the elements in the actionbar
     * has changed.
     *
     * @param gainFocus True if an element has list focus. False for loss of focus.
     */
    public void onAccessibilityFocusChanged(boolean gainFocus);

    /**
     * Accessibility - Focus on the actionbar has been cancelled.
     */
    public void onFocusCancelled();

    /**
     * Notification that the focus state of the actionbar has changed.
     *
     * @param gainFocus True if the given focus are gained. False for loss of focus.
     */
    public void onFocusChanged(boolean gainFocus);

    /**
     * Called when a key was pressed.
     *
     * @param keyCode The code of the key that was pressed. See
     *            {@link android.view.KeyEvent#KEYCODE_UNKNOWN} ..
     *            {@link android.view.KeyEvent#getMaxKeyCode()}.
     * @param event A {@link KeyEvent} object containing the details of the key press.
     * @return True if this event was consumed.
     * @see KeyEvent#KEYCODE_DPAD_UP
     * @see KeyEvent#KEYCODE_DPAD_DOWN
     * @see KeyEvent#KEYCODE_DPAD_LEFT
     * @see KeyEvent#KEYCODE_DPAD_RIGHT
     */
    public boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Called when a key was released.
     *
     * @param keyCode The code of the key that was released. See
     *            {@link android.view.KeyEvent#KEYCODE_UNKNOWN} ..
     *            {@link android.view.KeyEvent#getMaxKeyCode()}.
     * @param event A {@link KeyEvent} object containing the details of the key press.
     * @return True if this event was consumed.
     * @see KeyEvent#KEYCODE_DPAD_UP
     * @see KeyEvent#KEYCODE_DPAD_DOWN
     * @see KeyEvent#KEYCODE_DPAD_LEFT
     * @see KeyEvent#KEYCODE_DPAD_RIGHT
     */
    public boolean onKeyUp(int keyCode, KeyEvent event);

    /**
     * Touch event callback.
     * @param view The view this touch event occurred on.
     * @param event The {@link MotionEvent} containing details of the touch.
     * @return True if this event was consumed.
     */
    public boolean onTouch(View view, MotionEvent event);

    /**
     * Called when a hover event is dispatched to this view. Dispatch hover event to view.
     *
     * @param event The {@link MotionEvent} object containing the hover event details.
     * @return True if the hover event was handled by this view.
     */
    public boolean onHoverEvent(final MotionEvent event);
}
