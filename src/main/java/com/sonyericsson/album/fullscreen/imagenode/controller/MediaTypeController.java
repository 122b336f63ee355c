package com.sonyericsson.album.fullscreen.imagenode.controller;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.scenic.math.Ray;

/**
 * Interface for different media types controllers, such as GIF playing animation and
 * manual burst showing an overlay icon.
 */
public interface MediaTypeController extends Focusable, AccessibilityFocusable {

    /**
     * @param keepAlive True if the overlay icon should be kept showing.
     */
    void setKeepOverlayIconShowing(boolean keepAlive);

    /**
     * Sets dimensions appropriately, if needed.
     *
     * @param width Node width.
     * @param height Node height.
     * @param textureResizeRatio The ratio of resizing texture
     */
    void setDimension(float width, float height, float textureResizeRatio);

    /**
     * Destroy resources if needed. Typically called when this controller is no longer needed.
     */
    void destroy();

    /**
     * Starts the controller, e.g. playing animation.
     */
    void start();

    /**
     * Stops the controller, e.g. playing animation.
     */
    void stop();

    /**
     * Received when the node is being scrolled.
     */
    void onScrollStarted();

    /**
     * Received when the node has been touched by pressing one finger.
     */
    void onDown(Ray ray);

    /**
     * Received when the node has been touched by lifting one finger.
     */
    void onUp();

    /**
     * Notifies that hover enter an overlay icon on the node.
     */
    void onHoverEnter(Ray ray);

    /**
     * Notifies that hover exit an overlay icon on the node.
     */
    void onHoverExit(Ray ray);

    /**
     * Notifies that the focusable node is changed.
     *
     * @param hasFocus <code>true</code> if the focused node is ImageNode.
     */
    void onFocusedNodeChanged(boolean hasFocus);

    /**
     * Set the TalkBack focus to overlay icon.
     *
     * @param hasTalkBackFocus <code>true</code> if the overlay icon holds the TalkBack focus.
     */
    void setFocused(boolean hasTalkBackFocus);

    /**
     * Set the TalkBack accessibility hover focus to overlay icon.
     *
     * @param hasAccessibilityFocus <code>true</code> if the overlay icon holds the TalkBack
     *            accessibility focus.
     */
    void setAccessibilityFocused(boolean hasAccessibilityFocus);

    /**
     * Notifies about click event.
     *
     * @param ray The ray performing down-event.
     * @return <code>true</code> if click event was handled by the controller.
     */
    boolean dispatchSingleClickEvent(Ray ray);

    /**
     * Notifies about long click event.
     *
     * @param ray The ray performing long click event.
     * @return <code>true</code> if click event was handled by the controller.
     */
    boolean dispatchLongClickEvent(Ray ray);

    /**
     * Notify about enter key event.
     *
     * @return <code>true</code> if event was handled.
     */
    boolean dispatchEnterKeyEvent();

    /**
     * Notifies controller of updating state of state machine.
     */
    void onUpdateState();

    /**
     * @return Click event associated with current state of item, or <code>null</code>.
     */
    FullscreenClickEventFactory.FullScreenClickEvent getClickEvent();

    /**
     * Notifies that the overlay icon is shown.
     */
    void onShowOverlayIcon();

    /**
     * Notifies that the overlay icon is hidden.
     */
    void onHideOverlayIcon();

    /**
     * @return Controller specific object.
     */
    Object getMetadata();

}
