/*
 * Runs a slideshow in which each image pans toward a random point while zooming to 1.15, and the
 * other image fades out while drifting. start, after the base class, builds a linear pan animator,
 * an ease-out fade animator and a hidden centred start state. startSelfRunning reconfigures the
 * window, hides other content and pans the first image from its own current state. When a pan-zoom
 * finishes, the mode either requests a stop or asks the base class to report when the next step is
 * ready. onConditionIsReady then fades out the second node, pans the first node in from the hidden
 * centred state and slides the window. A finished fade releases old nodes. stop restores the
 * window configuration, the media controller and content visibility, then destroys both animators.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.support.annotation.NonNull;
import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.animation.ImageAnimator;
import com.sonyericsson.album.fullscreen.animation.InterruptibleImageStateAnimation;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.scenic.Camera;

import java.util.Random;

/**
 * Implementation of a slideshow with a pan-zoom animation combined with a fade
 * out.
 */
public class PanZoomFadeSlideshowMode extends SlideshowModeBase {
    /**
     * Scale every pan-zoom ends at.
     */
    private static final float ZOOM_AMOUNT = 1.15f;

    /**
     * Duration handed to the fade animator, in ImageAnimator's time units.
     */
    private static final float FADE_TIME = 2.0f;

    /**
     * Duration handed to the pan-zoom animator, in the same units.
     */
    private static final float PAN_TIME = 3.0f;

    private static final float PAN_FADE_TIME = 0.5f;

    /**
     * Z value given to the fade target, so the fading image sits at a slightly different depth
     * from the panning one.
     */
    private static final float ANTI_Z_FIGHT = 0.01f;

    private final Random mRandom = new Random();

    /**
     * Start state for every pan-zoom after the first: fully transparent, centred and unscaled.
     */
    private ImageNode.ImageState mCenteredHiddenImage;

    /**
     * Created in start and destroyed and set to null in stop; startSelfRunning and stop rely on
     * start having run first.
     */
    private ImageAnimator mPanAnimator;

    private ImageAnimator mFadeAnimator;

    private SlidingWindow mSlidingWindow;

    /**
     * Creates a new instance of pan-zoom-fade slideshow.
     *
     * @param camera the camera for projecting points from 3D space to 2D space.
     * @param depth the distance in front of the camera in which the image are shown.
     * @param listener notifies when the slideshow is stopped.
     */
    public PanZoomFadeSlideshowMode(Camera camera,
                                    float depth,
                                    SelfRunningMode.SelfRunningListener listener) {
        super(camera, depth, listener);
    }


    @Override
    public void startSelfRunning(ImageNode image,
                                 SteppingCondition stoppingCondition,
                                 View renderView,
                                 SelfRunningConfig selfRunningConfig) {
        // The base class runs first. The window is then reconfigured with the wrap flag and
        // excluded media types from the config; stop later restores it with (1, 1, false, null).
        super.startSelfRunning(image, stoppingCondition, renderView, selfRunningConfig);
        // Reconfigure the sliding window for the slideshow.
        mSlidingWindow.reconfigure(1, 0,
                selfRunningConfig.isWrapped(), selfRunningConfig.getExcludedMediaTypes());
        setContentVisibility(false);
        ImageNode current = mSlidingWindow.getCurrent();
        current.setVisible(true);
        // Only the current image is made visible, and it is made fully opaque, while other content
        // is hidden.
        current.getState().mAlpha = 1.0f;

        PanZoomAnimation animation = new PanZoomAnimation(image);

        ImageState panZoomTarget = calcPanZoomToState(image);
        // The first image pans from its own current state instead of the hidden centred state, so
        // it does not fade in from transparent.
        mPanAnimator.startAnim(animation, image.getState(), panZoomTarget, PAN_TIME);
        MediaTypeController mediaTypeController = image.getMediaTypeController();
        mediaTypeController.setKeepOverlayIconShowing(false);
        // The overlay icon stays hidden and media playback is stopped for the slideshow; stop
        // restarts the current node's controller.
        mediaTypeController.onHideOverlayIcon();
        mediaTypeController.stop();
    }

    @Override
    public void start(@NonNull SlidingWindow slidingWindow, boolean isReversed, StateAction action) {
        super.start(slidingWindow, isReversed, action);
        mSlidingWindow = slidingWindow;
        mPanAnimator = new ImageAnimator(mSlidingWindow, ImageAnimator.Interpolators.LINEAR);
        mFadeAnimator = new ImageAnimator(mSlidingWindow, ImageAnimator.Interpolators.EASE_OUT);
        mCenteredHiddenImage = new ImageNode.ImageState();
        mCenteredHiddenImage.mAlpha = 0.0f;
        mCenteredHiddenImage.mPosition.set(0.0f, 0.0f, 0.0f);
        mCenteredHiddenImage.mScale = 1.0f;
    }

    @Override
    public void stop() {
        // Restores the window and content before the animators are torn down; stopAll precedes
        // destroy on each animator.
        mSlidingWindow.reconfigure(1, 1,
                false, null);
        mSlidingWindow.getCurrent().getMediaTypeController().start();
        setContentVisibility(true);
        mPanAnimator.stopAll();
        mFadeAnimator.stopAll();
        mPanAnimator.destroy();
        mFadeAnimator.destroy();
        mPanAnimator = null;
        mFadeAnimator = null;
        mCenteredHiddenImage = null;
        // The base class is stopped last, after the animators and their references are released.
        super.stop();
    }

    @Override
    protected void onConditionIsReady(ImageNode current, ImageNode newCurrent) {
        super.onConditionIsReady(current, newCurrent);
        // The fade always applies to newCurrent; the pan-zoom and window slide happen only when
        // current is non-null.
        fadeAnimate(newCurrent);
        if (current != null) {
            panZoomAnimate(current);
            slideWindowAndLoad();
            MediaTypeController mediaTypeController = current.getMediaTypeController();
            mediaTypeController.setKeepOverlayIconShowing(false);
            mediaTypeController.onHideOverlayIcon();
            mediaTypeController.stop();
        }
        // Other content is hidden again on every step.
        setContentVisibility(false);
    }

    @NonNull
    @Override
    public PresentationType getType() {
        return PresentationType.SLIDESHOW;
    }

    private void panZoomAnimate(ImageNode current) {
        PanZoomAnimation animation = new PanZoomAnimation(current);
        ImageState panZoomTarget = calcPanZoomToState(current);
        mPanAnimator.startAnim(animation, mCenteredHiddenImage, panZoomTarget, PAN_TIME);
    }

    private ImageState calcPanZoomToState(ImageNode image) {
        float imageWidth = image.getWidth();

        // The target pan is uniform within plus or minus the image's size, for example -4..4 for a
        // width of 4. The update step later clamps it to what the zoom allows.
        float targetPanX = nextFloat(-imageWidth, imageWidth);
        float imageHeight = image.getHeight();
        float targetPanY = nextFloat(-imageHeight, imageHeight);

        ImageNode.ImageState panZoomTarget = new ImageState();
        panZoomTarget.mAlpha = 1.0f;
        panZoomTarget.mPosition.x = targetPanX;
        panZoomTarget.mPosition.y = targetPanY;
        panZoomTarget.mScale = ZOOM_AMOUNT;
        return panZoomTarget;
    }

    private void panZoomAnimationFinished(PanZoomAnimation animation) {
        // Closes the loop: a finished pan either stops the slideshow or waits for the next step,
        // which re-enters onConditionIsReady with new animations.
        if (!canStep()) {
            requestStop();
        } else {
            ImageNode nextImage = animation.getImage();
            notifyWhenConditionIsReady(nextImage);
        }
    }

    private void fadeAnimate(ImageNode image) {
        FadeAnimation animation = new FadeAnimation(image);

        // The target is a copy of the current state with alpha 0. Its position direction is
        // normalised and scaled by the smaller screen side, so (3,4,0) on a 10x6 screen becomes
        // (3.6,4.8,0), and z is then set to 0.01.
        ImageState target = new ImageState(image.getState());
        target.mAlpha = 0.0f; // fade out completely
        target.mPosition.normalize();
        target.mPosition.mul(Math.min(mScreenRect.getWidth(), mScreenRect.getHeight()));
        // Modify the z-value to avoid z-fighting.
        target.mPosition.z = ANTI_Z_FIGHT;

        mFadeAnimator.startAnim(animation, image.getState(), target, FADE_TIME);
    }

    private void fadeAnimationFinished(FadeAnimation animation) {
        // Old nodes are released only once the fade has fully finished.
        mSlidingWindow.releaseOld();
    }

    private float nextFloat(float min, float max) {
        // A uniform value from min inclusive up to max exclusive.
        return min + mRandom.nextFloat() * (max - min);
    }

    private class PanZoomAnimation extends InterruptibleImageStateAnimation {
        public PanZoomAnimation(ImageNode image) {
            super(image);
        }

        @Override
        public void stopped(float timePos, ImageState currentState) {
        }

        @Override
        public void cancelled(float timePos, ImageState currentState) {
        }

        @Override
        public boolean update(float timePos, ImageState currentState) {
            ImageNode image = getImage();
            if (image == null) {
                return false;
            }
            float currentPanX = currentState.mPosition.x;
            float currentPanY = currentState.mPosition.y;

            float halfImageW = image.getWidth() * 0.5f;
            float halfImageH = image.getHeight() * 0.5f;
            float halfViewportW = mScreenRect.getWidth() * 0.5f;
            float halfViewportH = mScreenRect.getHeight() * 0.5f;

            // Panning happens along an axis only when the scaled half-size of the image exceeds
            // half the viewport; otherwise that axis stays at 0.
            boolean needsPanX = (currentState.mScale * halfImageW) > halfViewportW;
            boolean needsPanY = (currentState.mScale * halfImageH) > halfViewportH;

            float clampedPanX = 0.0f;
            if (needsPanX) {
                clampedPanX = clampPanValue(currentPanX, halfImageW, halfViewportW, currentState.mScale);
            }
            float clampedPanY = 0.0f;
            if (needsPanY) {
                clampedPanY = clampPanValue(currentPanY, halfImageH, halfViewportH, currentState.mScale);
            }

            ImageState imageState = image.getState();

            imageState.mScale = currentState.mScale;
            // The animated alpha is multiplied by 6 and clamped, so the image is fully opaque once
            // the interpolated alpha reaches 1/6; for example, 0.1 gives 0.6.
            imageState.mAlpha = MathUtil.clampValue(6.0f * currentState.mAlpha, 0.0f, 1.0f);
            // The image is moved opposite to the clamped pan value.
            imageState.mPosition.x = -clampedPanX;
            imageState.mPosition.y = -clampedPanY;
            imageState.mPosition.z = currentState.mPosition.z;

            image.updateState();

            return true;
        }

        private float clampPanValue(float panValue,
                float halfSizeOfImage, float halfSizeOfViewport, float scale) {
            // This keeps the viewport inside the scaled image. For example, with half-image 5,
            // half-viewport 4 and scale 1.15, max = 5 - 3.48 ≈ 1.52, so the pan is clamped to
            // -1.52..1.52.
            float max = halfSizeOfImage - (halfSizeOfViewport / scale);
            float min = -max;
            return MathUtil.clampValue(panValue, min, max);
        }

        @Override
        public void paused(ImageState currentState) {

        }

        @Override
        public void resumed(ImageState currentState) {

        }

        @Override
        public void finished(ImageState currentState) {
            // Completion of a pan-zoom drives the next slideshow step.
            panZoomAnimationFinished(this);
        }

        @Override
        public boolean useFixedFrameRate() {
            return true;
        }

        @Override
        public void setFixedFrameRate(boolean fixed) {
        }
    }

    private class FadeAnimation extends InterruptibleImageStateAnimation {
        public FadeAnimation(ImageNode image) {
            super(image);
        }

        @Override
        public void finished(ImageState currentState) {
            // The base class handles completion first; then old nodes are released.
            super.finished(currentState);
            fadeAnimationFinished(this);
        }

        @Override
        public boolean useFixedFrameRate() {
            return true;
        }
    }

    @Override
    public void moveTo(int silblingIndex) {
    }

    @Override
    public boolean onBack() {
        // Back is always reported as consumed; this mode does nothing else with it here.
        return true;
    }
}
