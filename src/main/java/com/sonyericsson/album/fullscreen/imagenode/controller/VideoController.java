/*
 * Attaches a video icon overlay to a fullscreen image node and forwards touch, hover, focus and
 * key events to it. It plays nothing itself: single clicks, long clicks and Enter only report
 * whether the icon was hit or highlighted, while start and stop switch the node's GIF animations
 * on and off. A ControllerFocusManager built on the same overlay combines hover, keyboard and
 * accessibility focus into the highlight state.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.content.Context;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.IconOverlay;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.VideoIcon;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.math.Ray;

/**
 * Controller class for videos in the fullscreen image view.
 */
public class VideoController extends BaseMediaTypeController {
    private final ImageNode mImageNode;
    private final IconOverlay mIconOverlay;
    private final ControllerFocusManager mControllerFocusManager;

    /**
     * @param imageNode The imageNode.
     * @param context The context.
     * @param resourceLoader The ResourceLoader.
     * @param materialController The MaterialController.
     */
    public VideoController(ImageNode imageNode, Context context, ResourceLoader resourceLoader,
            MaterialController materialController) {
        mImageNode = imageNode;
        mIconOverlay = new VideoIcon(resourceLoader, materialController, context);
        mControllerFocusManager = new ControllerFocusManager(mIconOverlay);
        // The overlay's root is a child of the image node; destroy removes the same root before
        // destroying the overlay.
        mImageNode.addChild(mIconOverlay.getRoot());
    }

    @Override
    public void destroy() {
        mImageNode.removeChild(mIconOverlay.getRoot());
        mIconOverlay.destroy();
    }

    @Override
    public boolean dispatchSingleClickEvent(Ray ray) {
        // True only when the ray hits the icon; no action is started here.
        return mIconOverlay.isIconPressed(ray);
    }

    @Override
    public void setDimension(float width, float height, float zTranslation) {
        mIconOverlay.setDimension(width, height, zTranslation);
        // Every resize also makes the icon visible, so it shows once it has been sized.
        mIconOverlay.setVisible(true);
    }

    @Override
    public void start() {
        mImageNode.setGifAnimations(true);
    }

    @Override
    public void stop() {
        mImageNode.setGifAnimations(false);
        // Clears any focus frame so none stays drawn after stopping.
        mIconOverlay.setFrameVisibility(false);
    }

    @Override
    public void onDown(Ray ray) {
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
    public boolean dispatchLongClickEvent(Ray ray) {
        return mIconOverlay.isIconPressed(ray);
    }

    @Override
    public void onHoverEnter(Ray ray) {
        final boolean focused = mIconOverlay.isIconPressed(ray);
        mControllerFocusManager.handleHoverEnter(focused);
    }

    @Override
    public void onHoverExit(Ray ray) {
        mControllerFocusManager.handleHoverExit();
    }

    @Override
    public void onFocusedNodeChanged(boolean focused) {
        // Uses the base implementation rather than an overlay method, then lets the focus manager
        // update.
        super.onFocusedNodeChanged(focused);
        mControllerFocusManager.handleFocusedNodeChanged();
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        mControllerFocusManager.setFocused(focused);
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        super.setAccessibilityFocused(focused);
        mControllerFocusManager.setAccessibilityFocused(focused);
    }

    @Override
    public boolean dispatchEnterKeyEvent() {
        // Enter counts as handled only while the highlight is enabled; nothing else happens here.
        return mControllerFocusManager.isHighlightEnabled();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        return FullscreenClickEventFactory.createOverlayIconClickedEvent();
    }
}
