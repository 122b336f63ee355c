package com.sonyericsson.album.fullscreen.viewport;

import android.graphics.PointF;

import com.prirevik.viewport.RestrictingViewport;
import com.prirevik.viewport.Utils;
import com.prirevik.viewport.Viewport;
import com.prirevik.viewport.ViewportAnimator;

/**
 * Holds and manipulates Viewports. Uses Viewport Animator for animations.
 */
public class ViewportsHandler {

    /**
     * The base viewport is the fitted reference state. The worker viewport is the live state that
     * gestures and animations change. Calls that lock on the worker need initialize() first,
     * because synchronizing on a null field throws NullPointerException.
     */
    private Viewport mBaseViewport;
    private Viewport mWorkerViewport;
    private double mBaseAngle;
    private RestrictingViewport mRestrictingViewport;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mContentWidth = 0;
    private int mContentHeight = 0;
    private ViewportAnimator mViewportAnimator;
    private float mMaxScaleLevel = 1.f;
    private boolean mCenterLock = false;

    /**
     * Set the screen size where the viewport is rendered.
     *
     * @param w Frame width.
     * @param h Frame height.
     */
    public void setFrameSize(int w, int h) {
        mFrameWidth = w;
        mFrameHeight = h;
    }

    /**
     * Set the size of the content.
     *
     * @param w Content width.
     * @param h Content height.
     */
    public void setContentSize(int w, int h) {
        mContentWidth = w;
        mContentHeight = h;
    }

    /**
     * Initialize the Viewport and WorkerViewport.
     * Frame Size and Content Width and Height should be set before initializing
     * using {@link #setFrameSize(int, int)} and {@link #setContentSize(int, int)}.
     */
    public void initialize() {
        // Only zero is rejected; negative sizes pass this check.
        if (mFrameWidth == 0 || mFrameHeight == 0 || mContentWidth == 0 || mContentHeight == 0) {
            throw new RuntimeException(" FrameSize and ContentSize must be larger than 0");
        }
        mBaseViewport = new Viewport(mFrameWidth, mFrameHeight, mContentWidth, mContentHeight);
        // The worker starts equal to the base, so the image begins at the fitted position.
        mWorkerViewport = new Viewport(mBaseViewport);
        mRestrictingViewport = new RestrictingViewport(mFrameWidth, mFrameHeight, mContentWidth,
                mContentHeight);
    }

    /**
     * Re initialize Viewport and Worker Viewport.
     *
     * @param w Frame width.
     * @param h Frame height.
     */
    public void reinit(int w, int h) {
        // Only the frame is checked here. The content size from earlier is reused as it is.
        if (w == 0 || h == 0) {
            throw new RuntimeException(" FrameSize must be larger than 0");
        }
        setFrameSize(w, h);
        // All three viewports are replaced, so any worker reference obtained before this call no
        // longer receives updates.
        mBaseViewport = new Viewport(mFrameWidth, mFrameHeight, mContentWidth, mContentHeight);
        mWorkerViewport = new Viewport(mBaseViewport);
        mRestrictingViewport = new RestrictingViewport(mFrameWidth, mFrameHeight, mContentWidth,
                mContentHeight);
    }

    public Viewport getBaseViewport() {
        return mBaseViewport;
    }

    public Viewport getWorkerViewport() {
        return mWorkerViewport;
    }

    public void rotate(double deltaAngle, float screenCenterX, float screenCenterY) {
        rotate(deltaAngle, screenCenterX, screenCenterY, null);
    }

    public void rotate(double deltaAngle) {
        synchronized (mWorkerViewport) {
            mWorkerViewport.rotate(deltaAngle);
        }
    }

    /**
     * Rotates around point screenCenterX, screenCenterY.
     *
     * @param deltaAngle The angle to rotate.
     * @param screenCenterX The x position around which to rotate.
     * @param screenCenterY The y position around which to rotate.
     * @param viewportAnimator The animator to animate the rotation to target.
     */
    public void rotate(double deltaAngle, float screenCenterX, float screenCenterY,
            ViewportAnimator viewportAnimator) {
        // The animated target is built from the base viewport, so the angle is applied to the
        // fitted state. Without an animator, the angle is added to the current worker instead.
        if (viewportAnimator != null) {
            Viewport rotatedTarget = new Viewport(mBaseViewport);
            rotatedTarget.rotateAroundPoint(deltaAngle, screenCenterX, screenCenterY);
            rotateToViewport(rotatedTarget, viewportAnimator);
        } else {
            synchronized (mWorkerViewport) {
                mWorkerViewport.rotateAroundPoint(deltaAngle, screenCenterX, screenCenterY);
            }
        }
    }

    /**
     * Rotate to target viewport.
     *
     * @param targetViewport The rotated target.
     * @param viewportAnimator The animator to animate the rotation to target.
     */
    private void rotateToViewport(Viewport targetViewport, ViewportAnimator viewportAnimator) {
        if (viewportAnimator != null) {
            // The stored animator is what update() advances. Starting a new one replaces any
            // running animation.
            mViewportAnimator = viewportAnimator;
            mViewportAnimator.startAnimation(targetViewport, mWorkerViewport);
        } else {
            synchronized (mWorkerViewport) {
                targetViewport.cloneTo(mWorkerViewport);
            }
        }
    }

    /**
     * Scales the image to fit the screen.
     *
     * @param resetRotation true if rotation should be reset
     * @param viewportAnimator The animator to animate the scale to target.
     */
    public void scaleToFitToScreen(boolean resetRotation, ViewportAnimator viewportAnimator) {
        Viewport scaled = new Viewport(mBaseViewport);
        if (resetRotation) {
            // Computes the angle that undoes the worker's current rotation relative to the base,
            // so the target ends up unrotated.
            double zeroAngle = Utils.resetRotation(mWorkerViewport.getAngle(), scaled.getAngle());
            scaled.rotateAroundPoint(zeroAngle, scaled.centerX(), scaled.centerY());
        }
        scaleToViewport(scaled, viewportAnimator);
    }

    /**
     * Scale to target viewport.
     *
     * @param targetViewport The target to scale.
     * @param viewportAnimator The animator to animate the scale to target.
     */
    private void scaleToViewport(Viewport targetViewport, ViewportAnimator viewportAnimator) {
        if (viewportAnimator != null) {
            mViewportAnimator = viewportAnimator;
            mViewportAnimator.startAnimation(targetViewport, mWorkerViewport);
        } else {
            synchronized (mWorkerViewport) {
                targetViewport.cloneTo(mWorkerViewport);
            }
        }
    }

    public void scaleTo(float scaleBy, float screenCenterX, float screenCenterY) {
        scaleTo(scaleBy, screenCenterX, screenCenterY, true, null);
    }

    public void scaleTo(float scaleFactor, ViewportAnimator viewportAnimator) {
        if (viewportAnimator != null) {
            // The scale is relative to the base viewport, not the current zoom. For example, 2.0
            // means twice the fitted zoom, however far the worker is zoomed now.
            Viewport scaleTarget = new Viewport(mBaseViewport);
            scaleTarget.scale(scaleFactor);
            alignToVerticalCenter(scaleTarget);
            scaleToViewport(scaleTarget, viewportAnimator);
        } else {
            synchronized (mWorkerViewport) {
                mWorkerViewport.scale(scaleFactor);
            }
        }
    }

    /**
     * Scale the viewport by scaleFactor around screen center.
     *
     * @param scaleFactor The relative scale factor.
     * @param screenCenterX The screen x position around which the scale is applied.
     * @param screenCenterY The screen y position around which the scale is applied.
     * @param alignToCenter True if the animated target should be aligned to the vertical
     *            center of the screen, false otherwise.
     * @param viewportAnimator The animator to animate the scale to target.
     */
    public void scaleTo(float scaleFactor, float screenCenterX, float screenCenterY,
            boolean alignToCenter, ViewportAnimator viewportAnimator) {
        if (viewportAnimator != null) {
            // Same rule as above: the animated target scales the base viewport around the given
            // point, while the immediate path scales the worker incrementally.
            Viewport scaleTarget = new Viewport(mBaseViewport);
            scaleTarget.scale(scaleFactor, screenCenterX, screenCenterY);
            if (alignToCenter) {
                alignToVerticalCenter(scaleTarget);
            }
            scaleToViewport(scaleTarget, viewportAnimator);
        } else {
            synchronized (mWorkerViewport) {
                mWorkerViewport.scale(scaleFactor, screenCenterX, screenCenterY);
            }
        }
    }

    public void translate(float deltaX, float deltaY) {
        synchronized (mWorkerViewport) {
            mWorkerViewport.translate(deltaX, deltaY);
        }
    }

    public void translate(float deltaX, float deltaY, boolean doNotMoveIfOutsideOfScreen) {
        translate(deltaX, deltaY, doNotMoveIfOutsideOfScreen, false);
    }

    /**
     * Translates the image by screenDeltaX/screenDeltaY.
     * Takes the screen size and screenDeltaX/screenDeltaY into account
     * and modifies the deltaX/deltaY so the image does not go
     * outside of the screen. E.g. if screenDeltaY is bigger then the
     * screen size, the image will be scrolled until its edge if visible,
     * but not more.
     *
     * @param screenDeltaX The x value in screen delta to scroll.
     * @param screenDeltaY The y value in screen delta to scroll.
     * @param doNotMoveIfOutsideOfScreen True for the image to stay inside the screen.
     *            False otherwise.
     * @param edgeSnap True to snap the movement to the restriction edges.
     */
    public void translate(float screenDeltaX, float screenDeltaY,
            boolean doNotMoveIfOutsideOfScreen, boolean edgeSnap) {
        // Restrict the movement to the restriction viewport

        if (doNotMoveIfOutsideOfScreen) {
            // The delta is clamped first, so the plain translate receives an already restricted
            // movement.
            PointF movement = restrictMovement(screenDeltaX, screenDeltaY, edgeSnap);
            translate(movement.x, movement.y);
        } else {
            translate(screenDeltaX, screenDeltaY);
        }
    }

    /**
     * Returns false only on the frame in which a running animation finishes, and clears the
     * animator then. With no animation running it returns true.
     */
    public boolean update() {
        synchronized (mWorkerViewport) {
            // Animate
            if (mViewportAnimator != null) {
                if (!mViewportAnimator.update(mWorkerViewport)) {
                    mViewportAnimator = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets Y position to value that moves viewport to vertical center of the screen.
     *
     * @param viewport Viewport to set Y value.
     */
    private void alignToVerticalCenter(Viewport viewport) {
        float deltaX = 0f;
        float deltaY = 0f;
        Viewport tempViewport = new Viewport(mBaseViewport);
        float scaleLevel = mFrameWidth / tempViewport.width();
        tempViewport.scale(scaleLevel);
        // A vertical offset is computed only when the worker is taller than the restriction area.
        // The translate is applied only when the content is wider than the frame.
        if (mRestrictingViewport.height() < mWorkerViewport.height()) {
            deltaY = tempViewport.getTopLeft().y - viewport.getTopLeft().y;
        }
        if (mFrameWidth < mContentWidth) {
            viewport.translate(deltaX, deltaY);
        }
    }

    /**
     * Make image to fit in the screen.
     *
     * @param viewportAnimator Decides if the adjustments are animated
     * @return did it need adjustment
     */
    public boolean adjustViewport(ViewportAnimator viewportAnimator) {
        Viewport adjustViewport = new Viewport(mBaseViewport);
        boolean needsAdjust = false;
        float deltaX = 0;
        float deltaY = 0;

        // When zoomed out to or past the base, the target is the base viewport itself with zero
        // deltas, so the image snaps back to the fitted state.
        if (isFullyZoomedOut()) {
            needsAdjust = true;
        }

        // check if we are zoomed out too much
        if (!needsAdjust && isZoomedToFar()) {
            // Zoomed in past the max level: the target becomes the base scaled down to exactly the
            // max scale level. For example, frame width 1000, base width 1000 and max level 4
            // gives a factor of 0.25.
            float scaleFactorToSet = mFrameWidth / (mBaseViewport.width() * getMaxScaleLevel());
            adjustViewport.scale(scaleFactorToSet);

            Viewport adj = new Viewport(mWorkerViewport);
            // A copy of the worker is rescaled to the target size so both corners can be compared
            // at the same zoom.
            float scaleToWorker = adj.getScale() / adjustViewport.getScale();
            adj.scale(scaleToWorker);

            deltaX = adjustViewport.getTopLeft().x - adj.getTopLeft().x;
            deltaY = adjustViewport.getTopLeft().y - adj.getTopLeft().y;
            // Each edge that overshoots the restriction area has its delta replaced, and the sign
            // is clamped so the correction never pushes the image further past that edge.
            if (adj.getTopLeft().x < mRestrictingViewport.getTopLeft().x) {
                deltaX = adjustViewport.getTopLeft().x - mRestrictingViewport.getTopLeft().x;
                if (deltaX < 0) {
                    deltaX = 0;
                }
            }
            if (adj.getBottomRight().x > mRestrictingViewport.getBottomRight().x) {
                deltaX = adjustViewport.getBottomRight().x - mRestrictingViewport.getBottomRight().x;
                if (deltaX > 0) {
                    deltaX = 0;
                }
            }
            if (adj.getTopLeft().y < mRestrictingViewport.getTopLeft().y) {
                deltaY = adjustViewport.getTopLeft().y - mRestrictingViewport.getTopLeft().y;
                if (deltaY < 0) {
                    deltaY = 0;
                }
            }
            if (adj.getBottomRight().y > mRestrictingViewport.getBottomRight().y) {
                deltaY = adjustViewport.getBottomRight().y - mRestrictingViewport.getBottomRight().y;
                if (deltaY > 0) {
                    deltaY = 0;
                }
            }
            needsAdjust = true;
        }

        // Normal checks
        if (!needsAdjust) {
            // The target takes the worker's current zoom, taken from the height ratio. The deltas
            // then express where the worker sits relative to that target. The deltas are still
            // zero here, so += acts as plain assignment.
            float scale = mWorkerViewport.height() / mBaseViewport.height();
            adjustViewport.scale(scale);
            deltaX += adjustViewport.getTopLeft().x - mWorkerViewport.getTopLeft().x;
            deltaY += adjustViewport.getTopLeft().y - mWorkerViewport.getTopLeft().y;

            // possible adjustments given the new scale
            // horizontal axis
            if (mRestrictingViewport.width() < mWorkerViewport.width()) {
                // When the image is wider than the restriction area, the offset is dropped and the
                // target keeps the base layout's horizontal placement.
                deltaX = 0;
                needsAdjust = true;
            } else if (mWorkerViewport.getBottomRight().x > mRestrictingViewport.getBottomRight().x) {
                deltaX = (mWorkerViewport.getBottomRight().x - mRestrictingViewport
                        .getBottomRight().x)
                        + (adjustViewport.getTopLeft().x - mWorkerViewport.getTopLeft().x);
                needsAdjust = true;
            } else if (mWorkerViewport.getTopLeft().x < mRestrictingViewport.getTopLeft().x) {
                deltaX = adjustViewport.getTopLeft().x;
                needsAdjust = true;
            }
            // vertical axis
            if (mRestrictingViewport.height() < mWorkerViewport.height()) {
                deltaY = 0;
                needsAdjust = true;
            } else if (mWorkerViewport.getBottomRight().y > mRestrictingViewport.getBottomRight().y) {
                deltaY = (mWorkerViewport.getBottomRight().y - mRestrictingViewport
                        .getBottomRight().y)
                        + (adjustViewport.getTopLeft().y - mWorkerViewport.getTopLeft().y);
                needsAdjust = true;
            } else if (mWorkerViewport.getTopLeft().y < mRestrictingViewport.getTopLeft().y) {
                deltaY = adjustViewport.getTopLeft().y;
                needsAdjust = true;
            }
        }
        // Deltas are subtracted, so a zero delta leaves the target at the base-derived position.
        adjustViewport.translate(-deltaX, -deltaY);
        if (needsAdjust) {
            if (viewportAnimator != null) {
                mViewportAnimator = viewportAnimator;
                mViewportAnimator.startAnimation(adjustViewport, mWorkerViewport);
            } else {
                // The lock is taken on this path, like the other immediate updates of the worker.
                synchronized (mWorkerViewport) {
                    adjustViewport.cloneTo(mWorkerViewport);
                }
            }
        }
        return needsAdjust;
    }

    public float getMaxScaleLevel() {
        return mMaxScaleLevel;
    }

    public void setMaxScaleLevel(float maxScaleLevel) {
        this.mMaxScaleLevel = maxScaleLevel;
    }

    public double getBaseAngle() {
        return mBaseAngle;
    }

    public boolean isFullyZoomedOut() {
        // Also true when the width is within 1% of the base. For example, base 1000 and worker
        // 1005 gives 0.005 < 0.01.
        return (mWorkerViewport.width() > mBaseViewport.width()
                && mWorkerViewport.height() > mBaseViewport.height())
                || (Math.abs(mWorkerViewport.width() - mBaseViewport.width())
                        / mBaseViewport.width() < 0.01);
    }

    public boolean isZoomedToFar() {
        // True when the worker, magnified by the max level, is still smaller than the frame in
        // both dimensions, meaning it is zoomed in beyond the allowed level.
        return mWorkerViewport.width() * mMaxScaleLevel < mFrameWidth
                && mWorkerViewport.height() * mMaxScaleLevel < mFrameHeight;
    }

    public boolean isAlmostFullyZoomedOut() {
        // The threshold is 90% of the base size. For example, a base of 1000x800 counts as almost
        // fully zoomed out once the worker reaches 900x720.
        final float min = 0.9f;
        float width = mBaseViewport.width() * min;
        float height = mBaseViewport.height() * min;
        return (mWorkerViewport.width() >= width && mWorkerViewport.height() >= height)
                || (Math.abs(mWorkerViewport.width() - width) / width < 0.01);
    }

    public void setBaseAngle(double baseAngle) {
        this.mBaseAngle = baseAngle;
    }

    public boolean isViewportScaled() {
        boolean unscaled = false;
        if (Math.abs(mWorkerViewport.width() - mBaseViewport.width()) > 0.1f) {
            unscaled = true;
        }
        if (Math.abs(mWorkerViewport.width() - mFrameWidth) < 0.1f) {
            unscaled = true;
        }
        return unscaled;
    }

    public float calculateScaleToFitScreen() {
        // Height-to-width ratios decide which side limits the fit. The content is scaled down only
        // when it fits entirely inside the frame; otherwise 1.0 is returned.
        float frameR = (float) mFrameHeight / mFrameWidth;
        float contentR = (float) mContentHeight / mContentWidth;

        float ratio = 1.0f;

        if (isContentSmallerThenFrame()) {
            // Example: frame 1080x1920 (ratio 1.78) and content 540x720 (ratio 1.33). The width
            // limits the fit, so the result is 540/1080 = 0.5.
            if (contentR <= frameR) {
                ratio = (float) mContentWidth / mFrameWidth;
            } else {
                ratio = (float) mContentHeight / mFrameHeight;
            }
        }
        return ratio;
    }

    /**
     * @return boolean if content is smaller then frame
     */
    public boolean isContentSmallerThenFrame() {
        return mContentWidth <= mFrameWidth && mContentHeight <= mFrameHeight;
    }

    /**
     * Takes a world-space delta and returns the allowed world-space delta. Clamping happens in
     * viewport screen space against the distances from the worker's corners to the restriction
     * corners.
     */
    public PointF restrictMovement(float deltaX, float deltaY, boolean doSnapping) {
        // Viewport screen delta
        PointF viewportVector = mWorkerViewport.translateWorldVector(deltaX, deltaY);

        // World vectors from viewport top left and bottom right corners to restriction viewport
        // corners
        PointF leftRestrictionVec = new PointF();
        leftRestrictionVec.x = mRestrictingViewport.getTopLeft().x - mWorkerViewport.getTopLeft().x;
        leftRestrictionVec.y = mRestrictingViewport.getTopLeft().y - mWorkerViewport.getTopLeft().y;
        PointF leftRestrictionScreenVec = mRestrictingViewport.translateWorldVector(
                leftRestrictionVec.x, leftRestrictionVec.y);

        PointF rightRestrictionVec = new PointF();
        rightRestrictionVec.x = mRestrictingViewport.getBottomRight().x
                - mWorkerViewport.getBottomRight().x;
        rightRestrictionVec.y = mRestrictingViewport.getBottomRight().y
                - mWorkerViewport.getBottomRight().y;
        PointF rightRestrictionScreenVec = mRestrictingViewport.translateWorldVector(
                rightRestrictionVec.x, rightRestrictionVec.y);

        // Do axis comparison in the screen coordinates
        // Do not go outside left and right restriction margins
        if (mWorkerViewport.width() - mRestrictingViewport.getLeftRestrictionMargin()
                - mRestrictingViewport.getRightRestrictionMargin() > mRestrictingViewport.width()) {
            if (mCenterLock) {
                viewportVector.x = mRestrictingViewport.getViewportVectorToCenter().x;
            }
        } else {
            // With snapping, the movement stops exactly at the edge. Without it, the part of the
            // step crossing the edge is cut to zero rather than shortened to the edge.
            if (viewportVector.x < leftRestrictionScreenVec.x) {
                if (doSnapping) {
                    viewportVector.x = leftRestrictionScreenVec.x;
                } else {
                    viewportVector.x = Math.max(viewportVector.x, 0);
                }
            }
            if (viewportVector.x > rightRestrictionScreenVec.x) {
                if (doSnapping) {
                    viewportVector.x = rightRestrictionScreenVec.x;
                } else {
                    viewportVector.x = Math.min(viewportVector.x, 0);
                }
            }
        }

        // Same for vertical axis
        if (mWorkerViewport.height() - mRestrictingViewport.getTopRestrictionMargin()
                - mRestrictingViewport.getBottomRestrictionMargin() > mRestrictingViewport.height()) {
            if (mCenterLock) {
                viewportVector.y = mRestrictingViewport.getViewportVectorToCenter().y;
            }
        } else {
            // The vertical limits reuse the top-left and bottom-right corner vectors, because the
            // same vectors hold both axes.
            if (viewportVector.y < leftRestrictionScreenVec.y) {
                if (doSnapping) {
                    viewportVector.y = leftRestrictionScreenVec.y;
                } else {
                    viewportVector.y = Math.max(viewportVector.y, 0);
                }
            }
            if (viewportVector.y > rightRestrictionScreenVec.y) {
                if (doSnapping) {
                    viewportVector.y = rightRestrictionScreenVec.y;
                } else {
                    viewportVector.y = Math.min(viewportVector.y, 0);
                }
            }
        }

        return mWorkerViewport.translateViewportVector(viewportVector.x, viewportVector.y);
    }

    public void setCenterLock(boolean lock) {
        this.mCenterLock = lock;
    }

    /**
     * Set the margins of the restricting viewport.
     *
     * @param left Left margin.
     * @param top Top margin.
     * @param right Right margin.
     * @param bottom Bottom margin.
     */
    public void setRestrictionViewportMargins(int left, int top, int right, int bottom) {
        // Margins go to the restricting viewport created by initialize() or reinit(), so reinit()
        // makes a new restricting viewport that does not carry them over.
        mRestrictingViewport.setMargins(left, top, right, bottom);
    }

}
