/*
 * Supplies empty or neutral implementations of the MediaTypeController methods, so a subclass
 * overrides only the events it reacts to. Its one piece of state is the keep-overlay-icon flag:
 * setKeepOverlayIconShowing stores it, and subclasses read it back through keepOverlayIconShowing.
 * The dispatch methods report false, so the event counts as not handled, while getClickEvent and
 * getMetadata return null.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.scenic.math.Ray;

/**
 * Default implementation of {@link MediaTypeController}. These media type controllers must be
 * specialized to make them usable.
 */
public class BaseMediaTypeController implements MediaTypeController {

    /**
     * Starts false until setKeepOverlayIconShowing is called; this class never acts on it, and
     * what it means is up to each subclass.
     */
    private boolean mKeepOverlayIconShowing;

    @Override
    public void setKeepOverlayIconShowing(final boolean keepAlive) {
        mKeepOverlayIconShowing = keepAlive;
    }

    protected boolean keepOverlayIconShowing() {
        return mKeepOverlayIconShowing;
    }

    @Override
    public void setDimension(final float width, final float height, final float textureResizeRatio) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onScrollStarted() {
    }

    @Override
    public void onDown(final Ray ray) {
    }

    @Override
    public void onUp() {
    }

    @Override
    public void onHoverEnter(final Ray ray) {
    }

    @Override
    public void onHoverExit(final Ray ray) {
    }

    @Override
    public void onFocusedNodeChanged(final boolean hasFocus) {
    }

    @Override
    public void setFocused(final boolean hasTalkBackFocus) {
    }

    @Override
    public void setAccessibilityFocused(final boolean hasAccessibilityFocus) {
    }

    @Override
    public boolean dispatchSingleClickEvent(final Ray ray) {
        // False tells the caller the click was not handled by this controller.
        return false;
    }

    @Override
    public boolean dispatchLongClickEvent(final Ray ray) {
        return false;
    }

    @Override
    public boolean dispatchEnterKeyEvent() {
        return false;
    }

    @Override
    public void onUpdateState() {
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        // Null means no click event belongs to the current state, as the interface allows.
        return null;
    }

    @Override
    public void onShowOverlayIcon() {
    }

    @Override
    public void onHideOverlayIcon() {
    }

    @Override
    public Object getMetadata() {
        // Null here, because only a specialized controller has metadata of its own to return.
        return null;
    }
}
