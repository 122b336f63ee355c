package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.obj.scenicbin.SkeletonKeyframeAnimation;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenic.util.ObjectPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A skeleton is a list of {@link Bone}s that represents a stick skeleton of a model. The skeleton
 * also handles animation of the bones.
 */
public class Skeleton {

    /**
     * There are many active animations when updateAnimations() is called. Each animation
     * contributes to the final pose. The method used to combine them will influence the result.
     * When BLEND_AVERAGE is used each animations contribution to the end result is normalized,
     * making the sum of their influence always equal to 1.0. This method average the animations,
     * but tend to make them less distinct.
     * 
     * @see #setAnimationBlendMode(int)
     */
    public static final int BLEND_AVERAGE = 0;

    /**
     * There are many active animations when updateAnimations() is called. Each animation
     * contributes to the final pose. The method used to combine them will influence the result.
     * When BLEND_ONE is used, the animations are combine without any normalization, ie the
     * influence of an animation is exactly equal to the weight of the animation. This method keeps
     * the animations more distinct, but tend to get weird results when using multiple animations.
     * 
     * @see #setAnimationBlendMode(int)
     */
    public static final int BLEND_ONE = 1;

    /**
     * Scratch buffer reused on every call of updateMatrixBoneUniform so no array is allocated per
     * frame; it holds 16 floats per bone.
     */
    private float[] m4x4Arr; // temp!
    /**
     * Scratch buffer shared by updateDualQuatBoneUniform and updateRotTransUniform, which both
     * write 8 floats (two vec4) per bone.
     */
    private float[] m2x4Arr; // temp!
    /**
     * Pool of ActiveAnimation instances, so starting animations does not have to allocate new
     * state objects.
     */
    private ObjectPool<ActiveAnimation> mAAPool = new ObjectPool<Skeleton.ActiveAnimation>(
            new AAFactory());
    /**
     * Indexed by Bone.getIndex(); slots that no bone has filled yet hold null.
     */
    private ArrayList<Bone> mBones = new ArrayList<Bone>();
    /**
     * Update order for updateAnimations; entries are added and removed together with
     * mActiveAnimationMap, which points at the same instances.
     */
    private ArrayList<ActiveAnimation> mActiveAnimations = new ArrayList<Skeleton.ActiveAnimation>();
    /**
     * Keyed by animation index; the start methods that take a name refuse an index that already
     * has an entry here.
     */
    private HashMap<Integer, ActiveAnimation> mActiveAnimationMap = new HashMap<Integer, ActiveAnimation>();

    /**
     * A later bone with the same name replaces an earlier one in this lookup.
     */
    private HashMap<String, Bone> mBoneByName = new HashMap<String, Bone>();
    
    // all animations of this skeleton
    private ArrayList<SkeletonAnimation> mAnimations = new ArrayList<SkeletonAnimation>();

    // animation name to index of mAnimations
    private HashMap<String, Integer> mAnimNameToIndex = new HashMap<String, Integer>();
    
    /**
     * By default animations are combined without normalising their weights.
     */
    private int mAnimBlend = BLEND_ONE;

    /**
     * Adds a bone to the skeleton. This method should normally only be used as part of building a
     * skeleton.
     * 
     * @param bone the bone to add to the skeleton
     * @see #getBone(int)
     * @see #getNumBones()
     */
    public void addBone(Bone bone) {
        // Pads the list with null so bones can arrive in any index order; e.g. adding index 3 to
        // an empty skeleton leaves slots 0 to 2 null until those bones are added. Reusing an index
        // replaces the bone in the list, but the old name stays in mBoneByName.
        final int index = bone.getIndex();
        while (index >= mBones.size()) {
            mBones.add(null);
        }
        mBones.set(index, bone);
        mBoneByName.put(bone.getName(), bone);
    }

    /**
     * This method doesn't access any of the animation - it just uses the current offsets of all
     * bones. Using of this method it's possible to change {@link CustomUniform} after each call to
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param uniform The uniform.
     */
    public void updateMatrixBoneUniform(CustomUniform uniform) {
        // The buffer is allocated only on the first call, using the bone count at that moment.
        int size = mBones.size();
        if (m4x4Arr == null) {
            m4x4Arr = new float[size * 4 * 4];
        }
        // Bone i writes its 4x4 offset matrix at offset 16*i; e.g. bone 2 fills elements 32 to 47.
        // A null slot left by addBone makes this loop throw.
        for (int i = 0, len = mBones.size(); i < len; i++) {
            mBones.get(i).getOffsetMatrix(m4x4Arr, 4 * 4 * i);
        }
        uniform.setMatrix4Array(m4x4Arr);
    }

    /**
     * This method doesn't access any of the animation - it just uses the current offsets of all
     * bones. When using a custom shader this method is useful. Using of this method it's possible
     * to change {@link CustomUniform} after each call to
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param uniform The uniform.
     */
    public void updateDualQuatBoneUniform(CustomUniform uniform) {
        // Allocated only on the first call; updateRotTransUniform reuses the same buffer.
        int size = mBones.size();
        if (m2x4Arr == null) {
            m2x4Arr = new float[size * 2 * 4];
        }
        // Bone i writes two vec4 at offset 8*i; e.g. bone 2 fills elements 16 to 23.
        for (int i = 0, len = mBones.size(); i < len; i++) {
            mBones.get(i).getOffsetDualQuat(m2x4Arr, 2 * 4 * i);
        }
        uniform.setVector4Array(m2x4Arr);
    }

    /**
     * Sets the pose of all root bones of the skeleton.
     */
    public void setPose() {
        // Only bones without a parent are called here; this loop does not visit child bones.
        for (int i = 0, len = mBones.size(); i < len; i++) {
            if (mBones.get(i).getParent() == null) {
                mBones.get(i).setPose();
            }
        }
    }

    /**
     * Gets the number of bones in this {@link Skeleton} skeleton.
     * 
     * @return The number of bones.
     */
    public int getNumBones() {
        return mBones.size();
    }

    /**
     * Gets the bone at the specified index.
     * 
     * @param index The index.
     * @return The bone.
     */
    public Bone getBone(int index) {
        return mBones.get(index);
    }

    /**
     * Gets a bone by its name.
     * 
     * @param name Name of the bone.
     * @return The bone or null.
     */
    public Bone getBoneByName(String name) {
        return mBoneByName.get(name);
    }

    /**
     * This method doesn't access any of the animation - it just uses the current offsets of all
     * bones. When using a custom shader this method is useful. Using of this method it's possible
     * to change {@link CustomUniform} after each call to
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param uniform The uniform.
     */
    public void updateRotTransUniform(CustomUniform uniform) {
        // Shares m2x4Arr with updateDualQuatBoneUniform, since both layouts use 8 floats per bone.
        int size = mBones.size();
        if (m2x4Arr == null) {
            m2x4Arr = new float[size * 2 * 4];
        }
        // Bone i writes 8 floats at offset 8*i, the same layout as the dual quaternion upload.
        for (int i = 0, len = mBones.size(); i < len; i++) {
            mBones.get(i).getOffsetRotTrans(m2x4Arr, 2 * 4 * i);
        }
        uniform.setVector4Array(m2x4Arr);
    }

    /**
     * Get the number of animations in this {@link Skeleton} skeleton.
     * 
     * @return The number of animations.
     */
    public int getNumAnimations() {
        return mAnimations.size();
    }

    /**
     * Get an animation by index.
     * 
     * @param index The animation index.
     * @return The animation
     */
    public SkeletonAnimation getAnimation(int index) {
        return mAnimations.get(index);
    }

    /**
     * Add an animation to a skeleton.
     * 
     * @param animation the animation to add
     */
    public void addAnimation(SkeletonKeyframeAnimation animation) {
        // The index is taken before the add so it equals the new element's position; e.g. the
        // third animation added gets index 2. A repeated name maps to the newest animation, while
        // the older one stays reachable by index.
        mAnimNameToIndex.put(animation.getName(), mAnimations.size());
        mAnimations.add(animation);
    }

    /**
     * Reset the skeleton to the original setup pose. This can be used to reapply all the active
     * bone animations on the pose.
     */
    public void resetToPose() {
        // Clears offsets built up by earlier updates; updateAnimations calls this before it sums
        // several animations relatively.
        for (int i = 0, len = mBones.size(); i < len; i++) {
            mBones.get(i).resetOffset();
        }
    }

    /**
     * An unknown name throws here instead of returning null, so callers never unbox a null index.
     */
    private Integer getAnimIndexFromName(String animName) {
        Integer animIdx = mAnimNameToIndex.get(animName);
        if (animIdx == null) {
            throw new RuntimeException("Animation " + animName + " does not exist.");
        }
        return animIdx;
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animName name of the animation
     */
    public void startAnimation(String animName) {
        startAnimation(animName, false);
    }

    /**
     * Set the weight of an animation.
     * 
     * @param animName the name of the animation
     * @param weight the animation weight
     */
    public void setAnimationWeight(String animName, float weight) {
        // Only a running animation can be reweighted; updateAnimations multiplies this weight by
        // the blend weight on every update.
        Integer animIdx = getAnimIndexFromName(animName);
        ActiveAnimation aa = mActiveAnimationMap.get(animIdx);
        if (aa == null) {
            throw new IllegalArgumentException("Animation " + animName + " is not running.");
        } else {
            aa.mWeight = weight;
        }
    }

    /**
     * Set the loop functionality of an animation.
     * 
     * @param  animName
     * 		name of the animation
     * @param  loop if the animation should loop
     */
    public void setAnimationLoop(String animName, boolean loop) {
        // Takes effect the next time playback passes the end time.
        Integer animIdx = getAnimIndexFromName(animName);
        ActiveAnimation aa = mActiveAnimationMap.get(animIdx);
        if (aa == null) {
            throw new IllegalArgumentException("Animation " + animName + " is not running.");
        } else {
            aa.mLoop = loop;
        }
    }

    /**
     * Is the animation with animName running.
     * 
     * @param animName name of the animation to check
     * @return true if running else false
     */
    public boolean isAnimationRunning(String animName) {
        // An unknown name throws instead of returning false.
        Integer animIdx = getAnimIndexFromName(animName);
        return mActiveAnimationMap.get(animIdx) != null;
    }

    /**
     * Is the animation running.
     * 
     * @param animIdx animation index
     * @return true if running else false
     */
    public boolean isAnimationRunning(int animIdx) {
        // There is no range check; an index outside the animation list simply returns false.
        return mActiveAnimationMap.get(animIdx) != null;
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animName name of the animation
     * @param loop should the animation loop or stop as soon as the animation ends.
     */
    public void startAnimation(String animName, boolean loop) {
        // Plays the whole animation at weight 1. Starting an animation that is already running
        // throws instead of restarting it.
        Integer animIdx = getAnimIndexFromName(animName);
        if (mActiveAnimationMap.containsKey(animIdx)) {
            throw new RuntimeException("Animation " + animName + " already running.");
        } else {
            addActiveAnim(animIdx, 0.0f, 1.0f, 1.0f, loop);
        }
    }

    /**
     * Same as startAnimation(String, boolean) but with an explicit weight.
     */
    public void startAnimation(String animName, boolean loop, float weight) {
        Integer animIdx = getAnimIndexFromName(animName);
        if (mActiveAnimationMap.containsKey(animIdx)) {
            throw new RuntimeException("Animation " + animName + " already running.");
        } else {
            addActiveAnim(animIdx, 0.0f, 1.0f, weight, loop);
        }
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animName name of the animation
     * @param loop should the animation loop or stop as soon as the animation ends.
     * @param startFraction start time, as a fraction of the animation duration 0.0-1.0
     * @param endFraction end time, as a fraction of the animation duration 0.0-1.0
     */
    public void startAnimation(String animName, boolean loop,
            float startFraction, float endFraction) {
        // addActiveAnim scales the fractions by the duration; a start fraction greater than the
        // end fraction plays backwards.
        Integer animIdx = getAnimIndexFromName(animName);
        if (mActiveAnimationMap.containsKey(animIdx)) {
            throw new RuntimeException("Animation " + animName + " already running.");
        } else {
            addActiveAnim(animIdx, startFraction, endFraction, 1.0f, loop);
        }
    }

    /**
     * Combines a fraction range with an explicit weight.
     */
    public void startAnimation(String animName, boolean loop,
            float startFraction, float endFraction, float weight) {
        Integer animIdx = getAnimIndexFromName(animName);
        if (mActiveAnimationMap.containsKey(animIdx)) {
            throw new RuntimeException("Animation " + animName + " already running.");
        } else {
            addActiveAnim(animIdx, startFraction, endFraction, weight, loop);
        }
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animIdx animation index
     */
    public void startAnimation(int animIdx) {
        startAnimation(animIdx, false);
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animIdx animation index
     * @param loop should the animation loop or stop as soon as the animation ends.
     */
    public void startAnimation(int animIdx, boolean loop) {
        // The index overloads only range-check; they do not check whether the animation is already
        // running.
        if (animIdx < 0 || animIdx >= mAnimations.size()) {
            throw new IndexOutOfBoundsException("Animation index " + animIdx + " does not exist.");
        } else {
            addActiveAnim(animIdx, 0.0f, 1.0f, 1.0f, loop);
        }
    }

    /**
     * Same as startAnimation(int, boolean) but with an explicit weight.
     */
    public void startAnimation(int animIdx, boolean loop, float weight) {
        if (animIdx < 0 || animIdx >= mAnimations.size()) {
            throw new IndexOutOfBoundsException("Animation index " + animIdx + " does not exist.");
        } else {
            addActiveAnim(animIdx, 0.0f, 1.0f, weight, loop);
        }
    }

    /**
     * Adds an animation to the list of active, animating animations. See
     * {@link Skeleton#updateAnimations(float)}.
     * 
     * @param animIdx animation index
     * @param loop should the animation loop or stop as soon as the animation ends.
     * @param startFraction start time, as a fraction of the animation duration 0.0-1.0
     * @param endFraction end time, as a fraction of the animation duration 0.0-1.0
     */
    public void startAnimation(int animIdx, boolean loop,
            float startFraction, float endFraction) {
        // Fractions are scaled by the duration; a start greater than the end plays backwards.
        if (animIdx < 0 || animIdx >= mAnimations.size()) {
            throw new IndexOutOfBoundsException("Animation index " + animIdx + " does not exist.");
        } else {
            addActiveAnim(animIdx, startFraction, endFraction, 1.0f, loop);
        }
    }

    public void startAnimation(int animIdx, boolean loop,
            float startFraction, float endFraction, float weight) {
        if (animIdx < 0 || animIdx >= mAnimations.size()) {
            throw new IndexOutOfBoundsException("Animation index " + animIdx + " does not exist.");
        } else {
            addActiveAnim(animIdx, startFraction, endFraction, weight, loop);
        }
    }

    /**
     * Set the animation blend mode
     * 
     * @param mode BLEND_AVERAGE (0) or BLEND_ONE (1)
     */
    public void setAnimationBlendMode(int mode) {
        // The value is not validated; updateAnimations treats anything other than BLEND_AVERAGE as
        // BLEND_ONE.
        mAnimBlend = mode;
    }

    /**
     * Get the current animation blend mode.
     * 
     * @return BLEND_AVERAGE (0) or BLEND_ONE (1)
     */
    public int getAnimationBlendMode() {
        return mAnimBlend;
    }

    /**
     * Stops an animation.
     * 
     * @param animName animation name to stop
     */
    public void stopAnimation(String animName) {
        // Throws both for an unknown name and for an animation that is not running.
        Integer animIdx = getAnimIndexFromName(animName);
        if (!mActiveAnimationMap.containsKey(animIdx)) {
            throw new RuntimeException("Animation " + animName + " isn't running.");
        } else {
            removeActiveAnim(animIdx);
        }
    }

    /**
     * Fractions become seconds; e.g. a duration of 2.0 s with fractions 0.25 and 0.75 gives a
     * start of 0.5 s and an end of 1.5 s. Fractions outside 0 to 1 are not clamped.
     */
    private ActiveAnimation addActiveAnim(Integer idx, float startFrac, float endFrac,
            float weight, boolean loop) {
        float duration = mAnimations.get(idx).getDurationSeconds();
        float startTimeSec = duration * startFrac;
        float endTimeSec = duration * endFrac;

        ActiveAnimation aa = mAAPool.get();
        aa.mAnimIdx = idx;
        // The first update shows the start time without first advancing it.
        aa.mRunFirstFrame = true;
        aa.mRunLastFrame = false;
        aa.mT = startTimeSec;
        aa.mStartTimeSeconds = startTimeSec;
        // Playback runs backwards when start is after end; equal times count as forward.
        aa.mTSgn = startTimeSec > endTimeSec ? -1.0f : 1.0f;
        aa.mWeight = weight;
        aa.mEndTimeSeconds = endTimeSec;
        aa.mPaused = false;
        aa.mLoop = loop;
        // The list and the map must change together; both removeActiveAnim overloads undo both.
        if (mActiveAnimationMap.containsKey(idx)) {
            removeActiveAnim(idx);
        }
        mActiveAnimations.add(aa);
        mActiveAnimationMap.put(idx, aa);
        return aa;
    }

    /**
     * Finds the entry by identity, then drops the map entry for its index.
     */
    private void removeActiveAnim(ActiveAnimation activeAnim) {
        for (int i = 0; i < mActiveAnimations.size(); i++) {
            if (mActiveAnimations.get(i) == activeAnim) {
                mActiveAnimations.remove(i);
                break;
            }
        }
        mActiveAnimationMap.remove(Integer.valueOf(activeAnim.mAnimIdx));
    }

    /**
     * Removes only the first list entry with this index.
     */
    private void removeActiveAnim(Integer animIdx) {
        for (int i = 0; i < mActiveAnimations.size(); i++) {
            if (mActiveAnimations.get(i).mAnimIdx == animIdx.intValue()) {
                mActiveAnimations.remove(i);
                break;
            }
        }
        mActiveAnimationMap.remove(animIdx);
    }

    /**
     * Pause an animation.
     * 
     * @param animName name of the animation
     */
    public void pauseAnimation(String animName) {
        // Throws both for an unknown name and for an animation that is not running.
        Integer idx = getAnimIndexFromName(animName);
        ActiveAnimation aa = mActiveAnimationMap.get(idx);
        if (aa == null) {
            throw new RuntimeException("Animation " + animName + " does not exist.");
        }
        aa.mPaused = true;
    }

    /**
     * Resume a paused animation.
     * 
     * @param animName name of the animation
     */
    public void resumeAnimation(String animName) {
        Integer idx = getAnimIndexFromName(animName);
        ActiveAnimation aa = mActiveAnimationMap.get(idx);
        if (aa == null) {
            throw new RuntimeException("Animation " + animName + " does not exist.");
        }
        aa.mPaused = false;
    }

    /**
     * Updates all active animations and applies the pose to all the bones in the skeleton. This
     * typically needs to be called once per frame at the beginning of the render call.
     * <p>
     * This method handles the timing for the animation(s). It keeps track of which frame of the
     * animation is to be applied to the bones. Therefore, only a delta time should be given in the
     * time parameter. Which clock is used for the delta time is up to the user. For example:
     * 
     * <pre>
     * public void update(float dt) {
     *     mSkeleton.updateAnimations(dt);
     * }
     * </pre>
     * 
     * @param time A delta time in seconds. See above for details.
     */
    public void updateAnimations(float time) {
        // With no active animations the bones keep their last offsets.
        int len = mActiveAnimations.size();
        if (len > 0) {
            // Several animations are applied relatively and summed, so the pose is reset first; a
            // single animation is applied absolutely and needs no reset.
            if (len > 1) {
                resetToPose();
                float blendWeight = 1.0f;
                // With BLEND_AVERAGE each animation gets 1/len; e.g. 4 active animations each
                // contribute a quarter of their own weight.
                float preset = 1.0f / len;
                for (int i = len - 1; i >= 0; i--) {
                    blendWeight = mAnimBlend == BLEND_AVERAGE ? preset : 1.0f;
                    updateAnimation(mActiveAnimations.get(i), time, blendWeight, false);
                }
            } else {
                updateAnimation(mActiveAnimations.get(0), time, 1.0f, true);
            }
        }
    }

    private void updateAnimation(ActiveAnimation activeAnimation,
            float time, float blendWeight, boolean absolute) {
        // Time advances on every update while not paused, except the first one after a start, a
        // loop wrap or an end clamp; mTSgn sets the direction.
        if (!activeAnimation.mRunFirstFrame) {
            activeAnimation.mT += activeAnimation.mPaused ? 0.0f : time * activeAnimation.mTSgn;
        } else {
            activeAnimation.mRunFirstFrame = false;
        }
        // The effective weight is the animation's own weight times the blend weight; e.g. 0.8
        // averaged over 3 animations gives about 0.267.
        mAnimations.get(activeAnimation.mAnimIdx).updateSkeleton(this, activeAnimation.mT,
                activeAnimation.mWeight * blendWeight, absolute);
        // When the end is passed, a non-looping animation is clamped to its end time and flagged,
        // while a looping one jumps back to its start without advancing on the next update.
        if (!activeAnimation.mRunLastFrame) {
            if ((activeAnimation.mT > activeAnimation.mEndTimeSeconds
                    && activeAnimation.mTSgn > 0.0f)
                    || (activeAnimation.mT < activeAnimation.mEndTimeSeconds
                            && activeAnimation.mTSgn < 0.0f)) {
                if (!activeAnimation.mLoop) {
                    activeAnimation.mRunLastFrame = true;
                    activeAnimation.mT = activeAnimation.mEndTimeSeconds;
                    activeAnimation.mRunFirstFrame = true;
                } else {
                    activeAnimation.mT = activeAnimation.mStartTimeSeconds;
                    activeAnimation.mRunFirstFrame = true;
                }
            }
        } else {
            // Once flagged, an animation is applied for one more update and then removed.
            removeActiveAnim(activeAnimation);
        }
    }

    /**
     * Apply an animation with an external clock.
     * <p>
     * Unlike {@link #applyAnimationRelative(String, float, float)} this method is absolute and
     * don't accumulate the offset. This means that the effects are not accumulated and also that
     * time management and looping is not handled. It's entirely up to the user to keep track of and
     * to provide correct time values as well to handle looping etc.
     * 
     * @param animIdx animation index
     * @param time external clock control
     * @param weight animation weight
     * @see Skeleton#applyAnimationAbsolute(String, float, float)
     * @see Skeleton#applyAnimationRelative(int, float, float)
     * @see #applyAnimationRelative(String, float, float)
     */
    public void applyAnimationAbsolute(int animIdx, float time, float weight) {
        // Applied absolutely, and no playback state in Skeleton changes.
        mAnimations.get(animIdx).updateSkeleton(this, time, weight, true);
    }

    /**
     * Apply an animation with an external clock.
     * <p>
     * Unlike {@link #applyAnimationAbsolute(String, float, float)} this method is relative and
     * accumulate the offset. This means that literal, individual effects are summarized. Note that
     * this can lead to really STRANGE effects if many animations are applied at once!
     * <p>
     * No time management nor any looping is handled. It's entirely up to the user to keep track of
     * and to provide correct time values as well to handle looping etc.
     * 
     * @param animIdx animation index
     * @param time external clock control
     * @param weight animation weight
     * @see Skeleton#applyAnimationAbsolute(int, float, float)
     * @see #applyAnimationAbsolute(String, float, float)
     * @see #applyAnimationRelative(String, float, float)
     */
    public void applyAnimationRelative(int animIdx, float time, float weight) {
        mAnimations.get(animIdx).updateSkeleton(this, time, weight, false);
    }

    /**
     * Apply an animation with an external clock.
     * <p>
     * Unlike {@link #applyAnimationAbsolute(String, float, float)} this method is relative and
     * accumulate the offset. This means that literal, individual effects are summarized. Note that
     * this can lead to really STRANGE effects if many animations are applied at once!
     * <p>
     * No time management nor any looping is handled. It's entirely up to the user to keep track of
     * and to provide correct time values as well to handle looping etc.
     * 
     * @param animName animation name
     * @param time external clock control
     * @param weight animation weight
     * @see Skeleton#applyAnimationAbsolute(int, float, float)
     * @see #applyAnimationRelative(int, float, float)
     * @see #applyAnimationAbsolute(String, float, float)
     */
    public void applyAnimationRelative(String animName, float time, float weight) {
        // An unknown name yields null from the map, so intValue throws a NullPointerException
        // rather than the message from getAnimIndexFromName.
        applyAnimationRelative(mAnimNameToIndex.get(animName).intValue(), time, weight);
    }

    /**
     * Apply an animation with an external clock.
     * <p>
     * Unlike {@link #applyAnimationRelative(String, float, float)} this method is absolute and
     * don't accumulate the offset. This means that the effects are not accumulated and also that
     * time management and looping is not handled. It's entirely up to the user to keep track of and
     * to provide correct time values as well to handle looping etc.
     * 
     * @param animName animation name
     * @param time external clock control
     * @param weight animation weight
     * @see Skeleton#applyAnimationAbsolute(int, float, float)
     * @see #applyAnimationAbsolute(String, float, float)
     * @see #applyAnimationRelative(String, float, float)
     */
    public void applyAnimationAbsolute(String animName, float time, float weight) {
        // An unknown name throws a NullPointerException from intValue, as in
        // applyAnimationRelative(String, float, float).
        applyAnimationAbsolute(mAnimNameToIndex.get(animName).intValue(), time, weight);
    }
    

    /**
     * Lets the pool create instances that are bound to that pool, so they can later return
     * themselves through recycle().
     */
    private static class AAFactory implements ObjectPool.ObjectFactory<ActiveAnimation> {
        @Override
        public ActiveAnimation newObject(ObjectPool<ActiveAnimation> aaPool) {
            return new ActiveAnimation(aaPool);
        }
    }

    /**
     * State of a running animation. Instances are taken from a pool to avoid generating garbage.
     */
    private static class ActiveAnimation {
        private ObjectPool<ActiveAnimation> mPool;
        private int mAnimIdx;
        /**
         * Current playback time in seconds, moving from mStartTimeSeconds toward mEndTimeSeconds.
         */
        private float mT;
        /**
         * +1 for forward and -1 for backward playback; the delta time is multiplied by it.
         */
        private float mTSgn;
        private float mStartTimeSeconds;
        private float mEndTimeSeconds;
        /**
         * When true, the next update applies mT without advancing it.
         */
        private boolean mRunFirstFrame;
        /**
         * Set once the end has been passed on a non-looping animation; the next update is the last
         * one.
         */
        private boolean mRunLastFrame;
        private boolean mLoop;
        private boolean mPaused;
        private float mWeight;

        ActiveAnimation(ObjectPool<ActiveAnimation> pool) {
            mPool = pool;
        }

        /**
         * Hands this instance back to the pool it was created for.
         */
        public void recycle() {
            mPool.recycle(this);
        }
    }
}
