package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Ray;

/**
 * Implementation of IconOverlay, encapsulating the SP ring and note icons.
 */
public class SoundPhotoIcon implements IconOverlay {

    /**
     * Offsets for the overlay to prevent z-depth fighting.
     */
    private static final float OVERLAY_SPACING = 0.5f;

    /**
     * Owns the ring and note roots as children; the pulse animator is attached here.
     */
    private final SceneNode mRoot = new SceneNode("SoundPhotoIcon:Root");

    /**
     * The icon overlay.
     */
    private final IconOverlay mRingIcon;

    /**
     * The note overlay.
     */
    private final IconOverlay mNoteIcon;

    /**
     * TalkBack Helper speaks play button
     */
    private TalkBackHelper mTalkBackHelper;

    // If attempting to make the icon visible before dimension set,
    // the icon controller will set dimension and ensure the icon is visible.
    private boolean mIsVisibleBeforeDimensionSet;

    // True while the pulse animation is running.
    private boolean mIsPulsing;

    // Bookkeeping flag to avoid setting visibility before the dimensions has been set.
    private boolean mHasDimension;

    /**
     * Constructs the controller and loads the resources.
     *
     * @param resourceLoader the resource loader.
     * @param controller the {@link MaterialController} for this icon
     * @param context the current context.
     */
    public SoundPhotoIcon(ResourceLoader resourceLoader, MaterialController controller,
            Context context) {
        mTalkBackHelper = new TalkBackHelper(context);
        mRingIcon = new RingIcon(resourceLoader, controller, context);
        mNoteIcon = new NoteIcon(resourceLoader, controller, context);
        mRoot.addChild(mRingIcon.getRoot());
        mRoot.addChild(mNoteIcon.getRoot());
    }

    @Override
    public void destroy() {
        // The children are detached from this root before they are destroyed.
        mRoot.removeChild(mRingIcon.getRoot());
        mRoot.removeChild(mNoteIcon.getRoot());
        mRingIcon.destroy();
        mNoteIcon.destroy();
    }

    @Override
    public boolean isIconPressed(Ray ray) {
        // Only the ring takes touches; the note icon is never hit-tested.
        return mRingIcon.isIconPressed(ray);
    }

    @Override
    public void onDown(Ray ray) {
        mRingIcon.onDown(ray);
    }

    @Override
    public void onUp() {
        mRingIcon.onUp();
    }

    @Override
    public void onScrollStarted() {
        mRingIcon.onScrollStarted();
    }

    @Override
    public void setDimension(float width, float height, float depth) {
        // This must be set before the deferred setVisible(true) below, which otherwise would only
        // be recorded again.
        mHasDimension = true;
        // The ring gets half the depth, so ring and note never share one depth. For example, depth
        // 10 gives the ring 5 and the note 10.
        mRingIcon.setDimension(width, height, depth * OVERLAY_SPACING);
        mNoteIcon.setDimension(width, height, depth);

        // A show request made before sizing is replayed once here, then cleared.
        if (mIsVisibleBeforeDimensionSet) {
            setVisible(true);
            mIsVisibleBeforeDimensionSet = false;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (mHasDimension) {
            mRingIcon.setVisible(visible);
            mNoteIcon.setVisible(visible);
        } else {
            // Attempting to set visibility before dimension is initialized.
            mIsVisibleBeforeDimensionSet = visible;
        }
    }

    @Override
    public boolean isVisible() {
        // Visibility is reported from the ring only; the note follows it through setVisible.
        return mRingIcon.isVisible();
    }

    @Override
    public SceneNode getRoot() {
        return mRoot;
    }

    @Override
    public void updateColorAmount(float amount) {
        mRingIcon.updateColorAmount(amount);
        mNoteIcon.updateColorAmount(amount);
    }

    @Override
    public String getTalkBackIconItem() {
        return mRingIcon.isVisible() ? mRingIcon.getTalkBackIconItem() : mNoteIcon
                .getTalkBackIconItem();
    }

    @Override
    public void setFrameVisibility(boolean visible) {
        if (mRingIcon.isVisible()) {
            mRingIcon.setFrameVisibility(visible);
        }
    }

    @Override
    public void playTalkBackItem() {
        mTalkBackHelper.speakText(getTalkBackIconItem());
    }

    /**
     * Starts the sound indication animation.
     */
    public void startAnimation() {
        mIsPulsing = true;
        // Clearing the controllers first means a restart replaces the pulse instead of stacking a
        // second animator.
        mRoot.removeAllControllers();
        mRoot.addController(new PulseAnimator());
    }

    /**
     * Removes the sound indication animation.
     */
    public void stopAnimation() {
        mIsPulsing = false;
        mRoot.removeAllControllers();
    }

    public boolean isAnimationRunning() {
        return mIsPulsing;
    }

    /**
     * Animation node controller for doing the pulse animation of NoteIcon
     */
    private class PulseAnimator implements NodeController {
        private static final float EASE_FACTOR = 1f;
        private final TimeInterpolator mInterpolator = new DecelerateInterpolator(EASE_FACTOR);
        private static final float PULSE_FREQ_HZ = 1.5f;
        private float mElapsedTime;
        private boolean mIsIncr;
        /**
         * This is one half cycle: 1 / (1.5 * 2) ≈ 0.333 s fading one way, so a full down-and-up
         * takes 0.667 s, which is 1.5 pulses per second.
         */
        private final float mPulseDuration = 1 / (PULSE_FREQ_HZ * 2); // In sec.

        @Override
        public boolean update(SceneNode node, long currentTimeNanos, float frameTime) {
            // Elapsed time moves back and forth between 0 and mPulseDuration, clamped at each end,
            // where the direction flips. It starts at 0 going down, so the first frame clamps and
            // turns upward.
            if (mIsIncr) {
                mElapsedTime += frameTime;
                if (mElapsedTime > mPulseDuration) {
                    mElapsedTime = mPulseDuration;
                    mIsIncr = false;
                }
            } else {
                mElapsedTime -= frameTime;
                if (mElapsedTime < 0) {
                    mElapsedTime = 0f;
                    mIsIncr = true;
                }
            }

            // This is 1 at elapsed 0 and 0 at a full half cycle. At 0.167 s it gives 0.5, which
            // DecelerateInterpolator(1) maps to 1 - 0.5² = 0.75.
            float deltaAlfa = 1f - (mElapsedTime / mPulseDuration);
            mNoteIcon.updateColorAmount(mInterpolator.getInterpolation(deltaAlfa));
            // The ring is held at full color on every frame while only the note pulses.
            mRingIcon.updateColorAmount(1f);
            return true;
        }
    }

}
