/*
 * Shows the sliding window's multi-image view with the neighbouring images hidden, and ends itself
 * through the listener. The constructor works out the screen and display rectangles at the given
 * depth and fills two reusable hidden states: the next image pushed back along z and the previous
 * image moved one display width to the left. start applies those states to whichever neighbours
 * exist, then either shows the multi image or, if it cannot be created, finishes at once. Arrow
 * keys go to the current image node, both back paths finish the mode, and a surface size change
 * recomputes and reapplies the hidden states.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.support.annotation.NonNull;

import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;

/**
 * Presentation mode for multiImage browser.
 */
public class MultiImageBrowserMode implements FullscreenPresentationMode {
    /**
     * The interface that is implemented by the listener for this instance of the MultiImageBrowserMode.
     */
    public interface MultiImageBrowserModeListener {
        /**
         * Called when the multi image browser turned off.
         */
        void onMultiImageBrowserModeFinished();
    }

    /**
     * Filled by calcScreen from the camera at mDepth; mDisplayRect's width sets how far the
     * previous image is moved aside.
     */
    private final Rectangle mScreenRect = new Rectangle();
    private final Rectangle mDisplayRect = new Rectangle();
    private final DisplayInfo mDisplayInfo;
    private final float mDepth;
    private final Camera mCamera;
    /**
     * Set by start; the key and resize handlers treat null as not yet started and do nothing.
     */
    private SlidingWindow mFullscreenSlidingWindow;
    private final MultiImageBrowserModeListener mMultiImageBrowserModeListener;
    /**
     * Filled in place by calcScreen, so after a resize the same two instances are recomputed and
     * applied again.
     */
    private final ImageNode.ImageState mNextImageState = new ImageNode.ImageState();
    private final ImageNode.ImageState mPrevImageState = new ImageNode.ImageState();

    /**
     * Constructs a MultiImageBrowserMode with the specified listener.
     * @param listener the listener that listens to this instance of the MultiImageBrowserMode
     * @param displayInfo the display info used to display MultiImage
     * @param depth the image depth in front of camera
     * @param camera the camera
     */
    MultiImageBrowserMode(@NonNull MultiImageBrowserModeListener listener,
                            @NonNull DisplayInfo displayInfo,
                            float depth,
                          @NonNull Camera camera) {
        mMultiImageBrowserModeListener = listener;
        mDisplayInfo = displayInfo;
        mDepth = depth;
        mCamera = camera;
        // Must run after mCamera, mDepth and mDisplayInfo are assigned, because calcScreen reads
        // all three.
        calcScreen();
    }

    @Override
    public void start(@NonNull SlidingWindow slidingWindow, boolean isReversed, StateAction action) {
        mFullscreenSlidingWindow = slidingWindow;
        // A neighbour may be absent, so each one is null-checked before it gets its hidden state.
        if (mFullscreenSlidingWindow.getNext() != null) {
            mFullscreenSlidingWindow.getNext().setState(mNextImageState);
        }
        if (mFullscreenSlidingWindow.getPrev() != null) {
            mFullscreenSlidingWindow.getPrev().setState(mPrevImageState);
        }
        // The result of createMultiImage decides the path: on failure the mode finishes
        // immediately, which removes the multi image and notifies the listener from inside start.
        if (mFullscreenSlidingWindow.createMultiImage()) {
            mFullscreenSlidingWindow.showMultiImage();
        } else {
            onFailToCreateMultiImage();
        }
    }

    private void calcScreen() {
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, mDepth, mDisplayRect);
        mNextImageState.mAlpha = 0.0f;
        // The next image is fully transparent, unscaled and one unit back along z.
        mNextImageState.mPosition.set(0.0f, 0.0f, -1.0f);
        mNextImageState.mScale = 1.0f;
        mPrevImageState.mAlpha = 0.0f;
        // The previous image moves left by the full display width, for example to x = -2.0 when
        // the display rectangle is 2.0 wide.
        mPrevImageState.mPosition.set(-mDisplayRect.getWidth(), 0, 0);
        mPrevImageState.mScale = 1.0f;
    }

    @NonNull
    @Override
    public PresentationType getType() {
        return PresentationType.MULTI_IMAGE_BROWSER;
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
        // Not supported.
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public void takeSnapshotAndStop() {
        // Not supported.
    }

    @Override
    public void stop() {
        // Nothing to do here.
    }

    @Override
    public void onLayoutChanged(@NonNull LayoutSettings layoutSettings) {
        // Nothing to do here.
    }

    @Override
    public boolean onBack() {
        // Finishing consumes the event, so onBack always returns true.
        finishMultiImageBrowserMode();
        return true;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        if (mFullscreenSlidingWindow != null) {
            // The returned value is whatever the current image node reports for the key.
            return mFullscreenSlidingWindow.getCurrent().onKeyLeft();
        }
        return false;
    }

    @Override
    public boolean onKeyRight() {
        if (mFullscreenSlidingWindow != null) {
            return mFullscreenSlidingWindow.getCurrent().onKeyRight();
        }
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        if (mFullscreenSlidingWindow != null) {
            return mFullscreenSlidingWindow.getCurrent().onKeyUp();
        }
        return false;
    }

    @Override
    public boolean onKeyDown() {
        if (mFullscreenSlidingWindow != null) {
            return mFullscreenSlidingWindow.getCurrent().onKeyDown();
        }
        return false;
    }

    @Override
    public boolean onKeyBack() {
        // Same as onBack: the back key always ends the mode and is consumed.
        finishMultiImageBrowserMode();
        return true;
    }

    @Override
    public void moveTo(int position) {
        // Nothing to do here.
    }

    @Override
    public boolean onScroll(float displayX, float displayY, float dx, float dy) {
        // Gestures are not handled in this mode and are reported as unconsumed.
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float displayX, float displayY) {
        return false;
    }

    @Override
    public boolean onBeginScale(float logicalX, float logicalY) {
        return false;
    }

    @Override
    public boolean onScale(Ray ray, float midX, float midY, float midScreenX, float midScreenY, float spanX,
            float spanY) {
        return false;
    }

    @Override
    public void onEndScale() {
        // Nothing to do here.
    }

    @Override
    public void onDown(float x, float y) {

    }

    @Override
    public void onUp() {
        // Nothing to do here.
    }

    @Override
    public void onUpdateSurfaceDimension() {
        if (mFullscreenSlidingWindow == null) {
            return;
        }
        // The display rectangle depends on the surface size, so the hidden states are rebuilt
        // before being reapplied.
        calcScreen();
        if (mFullscreenSlidingWindow.getNext() != null) {
            mFullscreenSlidingWindow.getNext().setState(mNextImageState);
        }
        if (mFullscreenSlidingWindow.getPrev() != null) {
            mFullscreenSlidingWindow.getPrev().setState(mPrevImageState);
        }
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    private void onFailToCreateMultiImage() {
        finishMultiImageBrowserMode();
    }

    private void finishMultiImageBrowserMode() {
        // The multi image is removed before the listener callback, so whatever the listener does
        // next runs after it is gone.
        mFullscreenSlidingWindow.removeMultiImage();
        mMultiImageBrowserModeListener.onMultiImageBrowserModeFinished();
    }
}
