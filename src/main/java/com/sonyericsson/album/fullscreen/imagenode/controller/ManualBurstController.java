/*
 * Puts a manual-burst overlay icon on an image node and routes touch, hover, focus and key events
 * to it. The constructor creates the icon, attaches its root to the node, and wraps it in a
 * ControllerFocusManager that turns hover and TalkBack focus changes into highlight-frame
 * visibility and spoken feedback. The keep-showing flag is set on construction and again on start.
 * While it is set, setDimension shows the icon and stop leaves it visible. A click or long click
 * counts as handled only when its ray hits the icon, and the enter key only while the highlight is
 * on.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.content.Context;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.IconOverlay;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.ManualBurstIcon;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.math.Ray;

/**
 * Controller for manual burst.
 */
public class ManualBurstController extends BaseMediaTypeController {
    private final ImageNode mImageNode;
    private final IconOverlay mIconOverlay;
    private final ControllerFocusManager mControllerFocusManager;

    /**
     * Creates ManualBurstController.
     *
     * @param imageNode Node which ManualBurstController controls.
     * @param context Needed to create overlay icon to it's node.
     * @param resourceLoader Needed to create overlay icon to it's node.
     * @param materialProvider Needed to create overlay icon to it's node.
     */
    public ManualBurstController(final ImageNode imageNode, final Context context,
            final ResourceLoader resourceLoader, final MaterialController materialProvider) {

        mImageNode = imageNode;
        mIconOverlay = new ManualBurstIcon(resourceLoader, materialProvider, context);
        // The icon overlay also serves as the AccessibilityEventHandler that the focus manager
        // drives to show the frame and trigger TalkBack speech.
        mControllerFocusManager = new ControllerFocusManager(mIconOverlay);
        mImageNode.addChild(mIconOverlay.getRoot());
        // Starting with the flag true means the first setDimension call makes the icon visible.
        setKeepOverlayIconShowing(true);
    }

    @Override
    public void destroy() {
        // The root is detached from the node first, and then the icon releases its own resources.
        mImageNode.removeChild(mIconOverlay.getRoot());
        mIconOverlay.destroy();
    }

    @Override
    public void start() {
        setKeepOverlayIconShowing(true);
    }

    @Override
    public void stop() {
        // After construction or start the flag is true, so stop keeps the icon up. It hides the
        // icon only when a caller has passed false to setKeepOverlayIconShowing.
        if (!keepOverlayIconShowing()) {
            setIconOverlayVisible(false);
        }
    }

    @Override
    public boolean dispatchSingleClickEvent(final Ray ray) {
        // Returns true only when the ray hits the icon; a tap anywhere else on the image returns
        // false.
        return mIconOverlay.isIconPressed(ray);
    }

    @Override
    public void setDimension(final float width, final float height, final float textureResizeRatio) {
        // The icon is sized for the new node dimensions before it may be made visible.
        mIconOverlay.setDimension(width, height, textureResizeRatio);
        if (keepOverlayIconShowing()) {
            setIconOverlayVisible(true);
        }
    }

    private void setIconOverlayVisible(final boolean visible) {
        // Returns early when the visibility already matches, so setVisible is called only on a
        // real change.
        if (mIconOverlay.isVisible() == visible) {
            return;
        }

        mIconOverlay.setVisible(visible);
    }

    @Override
    public void onDown(final Ray ray) {
        mIconOverlay.onDown(ray);
    }

    @Override
    public void onUp() {
        mIconOverlay.onUp();
    }

    @Override
    public void onScrollStarted() {
        mIconOverlay.onScrollStarted();
    }

    @Override
    public boolean dispatchLongClickEvent(final Ray ray) {
        return mIconOverlay.isIconPressed(ray);
    }

    @Override
    public void onHoverEnter(final Ray ray) {
        // A hover counts as entering only when the ray falls on the icon. A hover elsewhere passes
        // false, which clears a previously set hover state and updates the frame.
        boolean isHoverEnter = mIconOverlay.isIconPressed(ray);
        mControllerFocusManager.handleHoverEnter(isHoverEnter);
    }

    @Override
    public void onHoverExit(final Ray ray) {
        // This only resets the already-spoken flag, so the next hover onto the icon can speak
        // again; the hover state and the frame stay unchanged.
        mControllerFocusManager.handleHoverExit();
    }

    @Override
    public void onFocusedNodeChanged(final boolean hasFocus) {
        super.onFocusedNodeChanged(hasFocus);
        // Clears both the hover and the TalkBack focus state and refreshes the frame, whatever
        // value hasFocus holds.
        mControllerFocusManager.handleFocusedNodeChanged();
    }

    @Override
    public void setFocused(final boolean hasTalkBackFocus) {
        super.setFocused(hasTalkBackFocus);
        mControllerFocusManager.setFocused(hasTalkBackFocus);
    }

    @Override
    public void setAccessibilityFocused(final boolean hasAccessibilityFocus) {
        super.setAccessibilityFocused(hasAccessibilityFocus);
        mControllerFocusManager.setAccessibilityFocused(hasAccessibilityFocus);
    }

    @Override
    public boolean dispatchEnterKeyEvent() {
        // Handled only while the frame is on, which means TalkBack focus, or accessibility focus
        // combined with a hover over the icon.
        return mControllerFocusManager.isHighlightEnabled();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        // Reports an overlay-icon click every time, whatever the current state.
        return FullscreenClickEventFactory.createOverlayIconClickedEvent();
    }
}
