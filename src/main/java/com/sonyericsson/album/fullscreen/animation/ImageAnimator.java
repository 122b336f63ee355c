package com.sonyericsson.album.fullscreen.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;

/**
 * An animator used to apply ImageState-animations to an object. Callback is used to update a
 * ImageState, when creating a animation you need to specify the from and to state. When values
 * have been updated the new state is specified in a callback.
 */
public class ImageAnimator {

    // Some animation values are time based i.e. they are changed depending on how much time since
    // last update, that creates jumps in time.
    private static final float FRAMERATE_60 = 1.f / 60.f;

    // Cheaper than enum.
    private static final int STOP = 0;
    /**
     * Modes passed to update and call. Any other value makes call throw.
     */
    private static final int UPDATE = 1;
    private static final int CANCEL = 2;
    private static final int FINISH = 3;
    private static final int PAUSE = 4;
    private static final int RESUME = 5;

    // Used as default.
    private static LinearInterpolator INTERPOLATE_LINEAR = new LinearInterpolator();

    /**
     * Animator interpolators, used when creating a new animator.
     */
    public enum Interpolators {
        /**
         * Linear interpolator.
         */
        LINEAR,
        /**
         * Ease out interpolator.
         */
        EASE_OUT
    }

    /**
     * Interpolator implementation.
     */
    public interface Interpolator {
        /**
         * Interpolate between two images and result is in the receiver image, i.e. out. t is the
         * fraction between data in 'from' and data in 'to' when interpolating.
         * @param t The fraction between from [0.0, 1.0], 0.0 = from, 1.0 = to.
         * @param from Image to interpolate from
         * @param to Image to interpolate to
         * @param out The result data will be written into (out).
         */
        void interpolate(float t, ImageNode.ImageState from, ImageNode.ImageState to, ImageNode.ImageState out);
    }

    /**
     * Simple linear interpolator.
     */
    public static class LinearInterpolator implements Interpolator {

        /**
         * Scratch quaternions reused on every call. INTERPOLATE_LINEAR is static and also used by
         * every EaseOutInterpolator, so interpolate calls must not run concurrently.
         */
        private final Quat mFromQuat = new Quat();
        private final Quat mToQuat = new Quat();

        /** {@inheritDoc} */
        @Override
        public void interpolate(float t, ImageNode.ImageState from, ImageNode.ImageState to, ImageNode.ImageState out) {
            mFromQuat.fromAxisAngle(from.mRotation.mAxis, from.mRotation.mAngle);
            mToQuat.fromAxisAngle(to.mRotation.mAxis, to.mRotation.mAngle);
            // After this call mFromQuat holds the blended rotation; the next line reads the result
            // from it.
            mFromQuat.slerp(t, mToQuat);

            // The angle comes from the blended quaternion. The axis falls back to an end axis when
            // it cannot be extracted.
            out.mRotation.mAngle = makeAngleAxis(mFromQuat, from.mRotation.mAxis, to.mRotation.mAxis, t, out.mRotation.mAxis);

            // Use linear interpolation
            out.mPosition.lerp(t, from.mPosition, to.mPosition);
            out.mAlpha = lerp(t, from.mAlpha, to.mAlpha);
            out.mScale = lerp(t, from.mScale, to.mScale);
            out.mWhite = lerp(t, from.mWhite, to.mWhite);
        }

        private float lerp(float t, float from, float to) {
            // t = 0 gives from, t = 1 gives to. For example, t = 0.25 from 0 to 8 gives 6 + 0 = 2.
            return from * (1.f - t) + to * t;
        }
    }

    /**
     * Remaps t with DecelerateInterpolator(2), which is 1 - (1 - t)^4, then interpolates linearly.
     * For example, t = 0.5 becomes 0.9375, so most of the motion happens early.
     */
    private static class EaseOutInterpolator implements Interpolator {

        private static final float EASE_FACTOR = 2f;

        private static final TimeInterpolator mEaseInterpolator = new DecelerateInterpolator(EASE_FACTOR);

        @Override
        public void interpolate(float t, ImageNode.ImageState from, ImageNode.ImageState to, ImageNode.ImageState out) {
            // Simply use same t as in LinearInterpolator, but change it before
            // the LinearInterpolator uses it.
            INTERPOLATE_LINEAR.interpolate(mEaseInterpolator.getInterpolation(t), from, to, out);
        }

    }

    private final SceneNode mNode;

    // Use a controller and filter update calls instead of removing and
    // adding the controller continuous during the update call.
    private final NodeController mTimer = new NodeController() {
        @Override
        public boolean update(SceneNode node, long time, float deltaTime) {
            // Returns true while any animation remains in the list.
            return updateAnim(deltaTime);
        }
    };
    private final ArrayList<AnimInfo> mAnimations = new ArrayList<AnimInfo>();
    /**
     * Snapshot used by updateAnim, so callbacks may start or stop animations during a pass.
     */
    private final ArrayList<AnimInfo> mAnimationsTmp = new ArrayList<AnimInfo>();
    /**
     * While true, the controller is not removed even if the list empties. updateAnim returning
     * false covers that case.
     */
    private boolean mInUpdate = false;

    private Interpolator mInterpolator;

    /**
     * If the blended quaternion yields a NaN axis, use the from axis for the first half of t and
     * the to axis for the second half. The axis is normalized in either case.
     */
    private static float makeAngleAxis(Quat q, Vector3 fromAxis, Vector3 toAxis, float t, Vector3 out) {
        float angle = q.toAxisAngle(out);
        if (Float.isNaN(out.x) || Float.isNaN(out.y) || Float.isNaN(out.z)) {
            if (t < 0.5f) {
                out.set(fromAxis);
            } else {
                out.set(toAxis);
            }
        }
        out.normalize();

        return angle;
    }

    /**
     * Creates a ImageAnimator to animate images.
     * @param node The node to animate, must be from the same SceneManager as the animator i.e.
     *            the thread that created the SceneManager must alter the SceneNode.
     */
    public ImageAnimator(SceneNode node) {
        // Defaults to the ease-out interpolator.
        this(node, Interpolators.EASE_OUT);
    }

    /**
     * Creates a ImageAnimator to animate images.
     * @param node The node to animate, must be from the same SceneManager as the animator i.e.
     *            the thread that created the SceneManager must alter the SceneNode.
     */
    public ImageAnimator(SceneNode node, Interpolators interpolator) {
        mNode = node;
        // A null interpolator throws NullPointerException from the switch.
        switch (interpolator) {
            case LINEAR:
                mInterpolator = INTERPOLATE_LINEAR;
                break;
            case EASE_OUT:
                mInterpolator = new EaseOutInterpolator();
                break;
            default:
                throw new IllegalStateException("Unkown interpolator");
        }
    }

    /**
     * Start a new animation, the function will add itself to the SceneNode as a Controller,
     * if time is >0 it will be changed during this thread so may not be created on the main thread.
     * @param animation The animation to start.
     * @param startState State to start animating from
     * @param endState State to animate towards
     * @param totalTime Time the animation will be executed, 0.0f gives animation immediate
     *            finished
     * @throws IllegalArgumentException If totalTime is negative i.e. <0.0f.
     */
    public void startAnim(Animation animation, ImageState startState, ImageState endState,
            float totalTime) {
        startAnim(animation, startState, endState, mInterpolator, totalTime);
    }

    /**
     * Start a new animation with the specified start state. In most cases it is neater to call
     * {@link #startAnim(Animation, ImageState, ImageState, float)} as the state is sored in the
     * animator. This version can be used as it should, representing multiple animations in one.
     * Like a combined fly in and out transition animation when alt-tabbing by overruilding startAnim
     * functionality will be lost though. To cancel several animations and start at correctly at the
     * current flying position is not possible.
     * @param animation The animation to start.
     * @param startState State to start animating from
     * @param endState State to animate towards
     * @param interpolator Interpolator to use for this animation
     * @param totalTime Time the animation will be executed, 0.0f gives animation immediate
     *            finished
     * @throws IllegalArgumentException If totalTime is negative i.e. <0.0f.
     */
    public void startAnim(Animation animation, ImageState startState, ImageState endState,
            Interpolator interpolator, float totalTime) {
        // Negative time is rejected; zero time finishes the animation immediately.
        if (totalTime < 0.f) {
            throw new IllegalArgumentException("Time is negative.");
        }
        AnimInfo anim = new AnimInfo(animation, startState, endState, totalTime);
        anim.mInterpolator = interpolator;
        // Added even for zero time, so that finishAnim below can find it and deliver the end
        // state.
        mAnimations.add(anim);

        if (totalTime > 0.0f) {
            // Add controller if total time is not zero.
            if (!mNode.hasController(mTimer)) {
                mNode.addController(mTimer);
            }
            // Call update as some animations needs an update call during startAnim.
            // This also make sure data is updated even in the same frame as animation starts.
            update(anim, UPDATE);
        } else {
            // if totalTime is zero call done(i.e.finish).
            finishAnim(animation);
        }
    }

    /**
     * Just check if anything is animting.
     * @return return true if any animation is running.
     */
    public boolean isAnimating() {
        return !mAnimations.isEmpty();
    }

    /**
     * Matches by identity and removes only the first entry. If the same Animation is started
     * twice, one entry is left behind.
     */
    private void remove(Animation a) {
        // Remove the animation from list.
        for (int i = 0; i < mAnimations.size(); i++) {
            if (mAnimations.get(i).mAnimation == a) {
                mAnimations.remove(i);
                break;
            }
        }
    }

    private AnimInfo find(Animation a) {
        // Find the animation.
        for (int i = 0; i < mAnimations.size(); i++) {
            if (mAnimations.get(i).mAnimation == a) {
                return mAnimations.get(i);
            }
        }
        return null;
    }

    private void cancelStopFinish(Animation a, int mode) {
        // Look the entry up before removing it, so its callback can still be delivered.
        AnimInfo info = find(a);
        remove(a);
        if (info != null) {
            // Clears pause so the entry is in a consistent state for the final callback.
            info.mIsPaused = false;
            update(info, mode);
        }
        // Inside an update pass the controller stays attached; updateAnim then returns false once
        // the list is empty.
        if (!mInUpdate && mAnimations.isEmpty() && mNode.hasController(mTimer)) {
            // Remove the controller if no more animation is running.
            mNode.removeController(mTimer);
        }
    }

    /**
     * Cancel the specified animation, i.e. current position will not be used for the animation.
     * cancelled function and the last state will be called for the specified animation.
     * @param anim Animation to cancel, the animation does not have to be running.
     */
    public void cancelAnim(Animation anim) {
        cancelStopFinish(anim, CANCEL);
    }

    /**
     * Stop the specified animation, i.e. interrupt and kill animation, this means that the
     * stopped function will be called for the specified animation instance.
     * @param anim Stop this animation, the animation does not have to be running.
     */
    public void stopAnim(Animation anim) {
        cancelStopFinish(anim, STOP);
    }

    /**
     * Finish the specified animation, i.e. expect that the current animation is a lerp between
     * two states. Finish will update it just like stop but force the end state to be used.
     * @param anim Finish this animation, the animation does not have to be running.
     */
    public void finishAnim(Animation anim) {
        cancelStopFinish(anim, FINISH);
    }

    /**
     * Pause a running animation i.e. a paused animation will not be updated until it is resumed
     * or stopped. Nothing will happen if animation is not running.
     * @param anim Pause this animation, the animation does not have to be running.
     */
    public void pauseAnim(Animation anim) {
        AnimInfo info = find(anim);
        // Does nothing if the animation is not in the list. The callback gets the state at the
        // current time.
        if (info != null) {
            info.mIsPaused = true;
            update(info, PAUSE);
        }
    }

    /**
     * Resume a paused animation i.e. undo a pause. This function is not relevant while the ImageAnimator
     * is not updated.
     * @param anim Resume this animation, the animation does not have to be running.
     */
    public void resumeAnim(Animation anim) {
        AnimInfo info = find(anim);
        if (info != null) {
            info.mIsPaused = false;
            update(info, RESUME);
        }
    }

    /**
     * Only UPDATE returns the callback's result; every other mode returns false.
     */
    private boolean call(Animation anim, float t, ImageState vec, int mode) {
        // Switch not used to get most likely at the top.
        if (mode == UPDATE) {
            return anim.update(t, vec);
        } else if (mode == CANCEL) {
            anim.cancelled(t, vec);
        } else if (mode == STOP) {
            anim.stopped(t, vec);
        } else if (mode == FINISH) {
            anim.finished(vec);
        } else if (mode == PAUSE) {
            anim.paused(vec);
        } else if (mode == RESUME) {
            anim.resumed(vec);
        } else {
            throw new RuntimeException("Invalid type.");
        }
        return false;
    }

    private boolean update(AnimInfo anim, int mode) {
        float t = 1.f;
        // FINISH or a zero total forces t to 1. Otherwise t is elapsed over total, e.g. 0.15 / 0.5
        // = 0.3.
        if (mode != FINISH && anim.mTot > 0.f) {
            t = anim.mT / anim.mTot;
        }

        // Out-of-range t is clamped, and the end states are copied exactly without going through
        // the interpolator.
        if (t <= 0.f) {
            t = 0.f;
            anim.mVec.set(anim.mFrom);
        } else if (t >= 1.f) {
            t = 1.f;
            anim.mVec.set(anim.mTo);
        } else {
            anim.mInterpolator.interpolate(t, anim.mFrom, anim.mTo, anim.mVec);
        }
        return call(anim.mAnimation, t, anim.mVec, mode);
    }

    /**
     * Iterates a snapshot because callbacks may add or remove animations. Entries removed earlier
     * in the pass are skipped. Entries added during the pass are first advanced on the next frame.
     */
    private boolean updateAnim(float dt) {
        mInUpdate = true;
        mAnimationsTmp.clear();
        mAnimationsTmp.addAll(mAnimations);
        for (int i = 0; i < mAnimationsTmp.size(); i++) {
            AnimInfo finishInfo = mAnimationsTmp.get(i);
            if (!mAnimations.contains(finishInfo)) {
                continue;
            }
            if (!finishInfo.mIsPaused) {
                if (finishInfo.mAnimation.useFixedFrameRate()) {
                    // Fixed-rate animations advance 1/60 s per frame regardless of dt. A 0.5 s
                    // animation therefore takes 30 frames, which is 1 s of real time at 30 fps.
                    finishInfo.mT += FRAMERATE_60;
                } else {
                    finishInfo.mT += dt;
                }
                boolean isRunning = update(finishInfo, UPDATE);
                // At this point update has already passed t = 1 and the end state. finished is
                // called directly, and the entry is removed below instead of through finishAnim.
                if (isRunning && finishInfo.mT >= finishInfo.mTot) {
                    // Done finish the animation.
                    finishInfo.mAnimation.finished(finishInfo.mVec);
                    isRunning = false;
                }
                // An animation whose update returns false is dropped without a finished callback.
                if (!isRunning) {
                    mAnimations.remove(finishInfo);
                }
            }
        }
        mInUpdate = false;
        return !mAnimations.isEmpty();
    }

    /**
     * Finish all animations, this is same as calling finishAnim for all animations.
     */
    public void finishAll() {
        // Iterates a copy because finishAnim removes entries from mAnimations.
        ArrayList<AnimInfo> tmp = new ArrayList<AnimInfo>(mAnimations);
        for (int i = 0; i < tmp.size(); i++) {
            finishAnim(tmp.get(i).mAnimation);
        }
    }

    /**
     * Stop all animations, this is same as calling stopAnim for all animations.
     */
    public void stopAll() {
        ArrayList<AnimInfo> tmp = new ArrayList<AnimInfo>(mAnimations);
        for (int i = 0; i < tmp.size(); i++) {
            stopAnim(tmp.get(i).mAnimation);
        }
    }

    /**
     * Cancel all animations, this is same as calling cancelAnim for all animations.
     */
    public void cancelAll() {
        ArrayList<AnimInfo> tmp = new ArrayList<AnimInfo>(mAnimations);
        for (int i = 0; i < tmp.size(); i++) {
            cancelAnim(tmp.get(i).mAnimation);
        }
    }

    /**
     * Pause all animations, this is same as calling pauseAnim for all animations.
     * Any new animation that is added after this is called will not be paused.
     */
    public void pauseAll() {
        ArrayList<AnimInfo> tmp = new ArrayList<AnimInfo>(mAnimations);
        for (int i = 0; i < tmp.size(); i++) {
            pauseAnim(tmp.get(i).mAnimation);
        }
    }

    /**
     * Resume all animations, this is same as calling resumeAnim for all animations.
     * Any new animation that is added after this is called will not be resumed.
     */
    public void resumeAll() {
        ArrayList<AnimInfo> tmp = new ArrayList<AnimInfo>(mAnimations);
        for (int i = 0; i < tmp.size(); i++) {
            resumeAnim(tmp.get(i).mAnimation);
        }
    }

    /**
     * Destroy the animator and free all resources.
     */
    public void destroy() {
        mAnimations.clear();
        // Inside an update pass the controller is left attached; that pass then returns false
        // because the list is empty.
        if (!mInUpdate) {
            mNode.removeController(mTimer);
        }
    }

    /**
     * Interface for animation objects so that custom animations
     * can be created. Implement this interface for custom
     * animation.
     */
    public interface Animation {

        /**
         * Update the animation with a new state, this will happen after every frame while
         * the animation is running when it is started. The callback is to tell the implementation
         * that the state has been updated and the ImageAnimator will make sure it uses the new
         * updated data. Return value of the function determines if the animation should continue
         * to run:
         *
         * @param ratio The ratio of the animation, [0.0f, 1.0f] where 0.0f is the start,
         * 1.0f is done.
         * @param updated The state that was updated i.e. probably just the same as when called.
         * @return The current animation, if true is returned animation will continue, if false is
         * returned the animation is considered as done and ImageAnimator natural flow ends. The
         * last state will be kept as the final.
         */
        boolean update(float ratio, ImageState updated);

        /**
         * Cancel the current animation i.e. current position will not be used for the animation.
         * Data is just unused state and not final.
         *
         * @param ratio The ratio of the animation, [0.0f, 1.0f] where 0.0f is the start,
         * 1.0f is done.
         * @param current Current data calculated from func.
         */
        void cancelled(float ratio, ImageState current);

        /**
         * Stop the current during run i.e. interrupt and kill animation, i.e. this data will be
         * used and stored.
         *
         * @param ratio The ratio of the animation, [0.0f, 1.0f] where 0.0f is the start,
         * 1.0f is done.
         * @param current Current data calculated from func.
         */
        void stopped(float ratio, ImageState current);

        /**
         * Function that will be called when the animation has finished, i.e. only called if func
         * returned false. {@code update(ratio, current) = false}
         *
         *
         * @param current Current data calculated from func.
         */
        void finished(ImageState current);

        /**
         * Use fixed frame rate instead of time based. Uses 60 fps for time.
         * @return True if this animation should use a fixed 60 fps as frame rate.
         */
        boolean useFixedFrameRate();

        /**
         * Set fixed frame rate for animation time based.
         * @param useFixedFrameRate if true use fixed frame rate else the animator will use time
         * based animation.
         */
        void setFixedFrameRate(boolean useFixedFrameRate);

        /**
         * Pause the current running i.e. pause operations but state is kept.
         *
         * @param current Current data calculated from func.
         */
        void paused(ImageState current);

        /**
         * Resume the current state, i.e. restart animation if applicable.
         *
         * @param current Current data calculated from func.
         */
        void resumed(ImageState current);
    }

    private static class AnimInfo {

        private Animation mAnimation;
        private Interpolator mInterpolator;
        private float mT = 0.f;
        /**
         * Zero means the animation was finished at start and never advanced.
         */
        private final float mTot;
        private final ImageState mFrom = new ImageState();
        private final ImageState mTo = new ImageState();
        private final ImageState mVec = new ImageState();
        private boolean mIsPaused;

        public AnimInfo(Animation callback, ImageState src, ImageState to,
                float total) {
            mAnimation = callback;
            mTot = total;
            // States are copied, so callers may reuse their start and end objects after startAnim.
            mFrom.set(src);
            mTo.set(to);
            mIsPaused = false;
        }
    }
}
