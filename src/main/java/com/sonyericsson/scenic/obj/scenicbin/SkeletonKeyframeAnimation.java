package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.fx.Bone;
import com.sonyericsson.scenic.fx.Skeleton;
import com.sonyericsson.scenic.fx.SkeletonAnimation;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;

/**
 * Class that represents an animation containing several bones. One bone track contains the
 * animation data for one bone.
 */
public class SkeletonKeyframeAnimation implements SkeletonAnimation {

    /**
     * Internal class that represents one track in the animation.
     */
    private static class BoneTrack {
        /**
         * Index into the Skeleton passed to updateSkeleton, not a position in mTracks.
         */
        private int mBoneIndex;
        /**
         * The keyframe found by the previous update, cached so that forward playback usually
         * avoids the binary search. It is -1 after a time before the first keyframe.
         */
        private int mLastLookupIndex;
        /**
         * Keyframe times must be ascending for the lookup to work. The three value arrays are
         * indexed by the same keyframe number and must be at least as long. A null entry means
         * that keyframe has no such component.
         */
        private float[] mTime;
        private Vector3[] mTranslation;
        private Quat[] mRotation;
        private Vector3[] mScale;
    }

    private String mName;
    private float mLengthS;
    private ArrayList<BoneTrack> mTracks = new ArrayList<BoneTrack>();
    private int[] mAffectedBones;

    // Up front construct objects used later
    // to perform interpolations (to save on memory allocation)
    private Quat mIdentityRot = new Quat();
    /**
     * These identity values stand in for missing components and are passed straight to the bone.
     * Nothing in this class modifies them.
     */
    private Vector3 mIdentityTrans = new Vector3(0, 0, 0);
    private Vector3 mIdentityScale = new Vector3(1, 1, 1);

    /**
     * Scratch results returned by interpRot, interpTrans and interpScale. Each call overwrites the
     * previous result, so it must be applied before the next call, and one instance cannot serve
     * concurrent updates.
     */
    private Quat mInterpRot = new Quat();
    private Vector3 mInterpTrans = new Vector3();
    private Vector3 mInterpScale = new Vector3();

    /**
     * Create a keyframe animation.
     *
     * @param name The name of the animation.
     * @param lengthS The length of the track in seconds.
     */
    public SkeletonKeyframeAnimation(String name, float lengthS) {
        mName = name;
        mLengthS = lengthS;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public float getDurationSeconds() {
        return mLengthS;
    }

    /**
     * Sets the track animation data. A track can contain several keyframes. Each keyframe can
     * contain a translation, a rotation or a scale.
     *
     * @param boneIndex The bone index that the track will be animating
     * @param time The time in seconds for each keyframe in the track
     * @param translation An array of translation vectors. The number of translations should be
     *            equal to the number of time values provided in the time param. For a keyframe that
     *            do not have a translation, just put null at the index and no 'delta' translation
     *            for this keyframe will be performed.
     * @param rotation An array of quaternions representing rotation deltas. The number of rotations
     *            should be equal to the number of time values provided in the time param. For a
     *            keyframe that do not have a rotation, just put null at the index and no 'delta'
     *            rotation for this keyframe will be performed.
     * @param scale An array of vectors representing scale deltas. The number of scales should be
     *            equal to the number of time values provided in the time param. For a keyframe that
     *            do not have a scale, just put null at the index and no 'delta' scale for this
     *            keyframe will be performed.
     */
    public void setBoneTrack(int boneIndex, float[] time,
                             Vector3[] translation, Quat[] rotation, Vector3[] scale) {
        // The arrays are kept by reference, not copied, so later changes by the caller affect
        // playback. Calling again for the same bone adds a second track, and both are applied in
        // insertion order.
        BoneTrack track = new BoneTrack();
        track.mBoneIndex = boneIndex;
        track.mLastLookupIndex = 0;
        track.mTime = time;
        track.mTranslation = translation;
        track.mRotation = rotation;
        track.mScale = scale;

        mTracks.add(track);
    }

    public int[] getAffectedBones() {
        int numTracks = mTracks.size();
        // Rebuilt only when the track count has changed. The returned array is shared and in track
        // order, so callers must not modify it.
        if (mAffectedBones == null || mAffectedBones.length != numTracks) {
            mAffectedBones = new int[numTracks];
            for (int i = 0; i < numTracks; i++) {
                mAffectedBones[i] = mTracks.get(i).mBoneIndex;
            }
        }
        return mAffectedBones;
    }

    /**
     * Set the bone transform to the exact keyframe, no interpolation needed.
     *
     * @param bone bone to update.
     * @param track the track holding the animation information for this bone.
     * @param kfIndex the key frame index of the track to perform
     * @param weight The weight of the update performed
     * @param replace True if this update should begin by overwriting the existing transform,
     *            otherwise False
     */
    private void setToFrame(Bone bone, BoneTrack track, int kfIndex,
            float weight, boolean replace) {

        Quat rot = track.mRotation[kfIndex];
        Vector3 trans = track.mTranslation[kfIndex];
        Vector3 scale = track.mScale[kfIndex];

        // A weight other than 1 blends from identity toward the keyframe value, as in interpFrame.
        if (weight != 1.0f) {
            if (rot != null) {
                mInterpRot.slerp(weight, mIdentityRot, rot);
                rot = mInterpRot;
            }
            if (trans != null) {
                mInterpTrans.lerp(weight, mIdentityTrans, trans);
                trans = mInterpTrans;
            }
            if (scale != null) {
                mInterpScale.lerp(weight, mIdentityScale, scale);
                scale = mInterpScale;
            }
        }

        // Replace mode resets any component this keyframe lacks to identity, so the previous pose
        // does not persist. Additive mode leaves such components untouched.
        if (replace) {
            if (rot != null) {
                bone.setOffsetRotation(rot);
            } else {
                bone.setOffsetRotation(mIdentityRot);
            }

            if (trans != null) {
                bone.setOffsetTranslation(trans);
            } else {
                bone.setOffsetTranslation(mIdentityTrans);
            }

            if (scale != null) {
                bone.setOffsetScale(scale);
            } else {
                bone.setOffsetScale(mIdentityScale);
            }
        } else {
            if (rot != null) {
                bone.rotateOffset(rot);
            }
            if (trans != null) {
                bone.translateOffset(trans);
            }
            if (scale != null) {
                bone.scaleOffset(scale);
            }
        }
    }

    /**
     * Interpolates between two key frames and returns rotation to apply to bone. A null quat is
     * treated as the identity rotation. The Quat objects are not changed by this method. The
     * returned Quat may be a member of this class so should not be stored, but instead should be
     * applied then thrown away.
     *
     * @param ratio The ratio to interpolate between kf1 and kf2 at (0.0 to 1.0).
     * @param kf1 The rotation at first key frame.
     * @param kf2 The rotation at next key frame.
     * @return The Quat to apply to bone
     */
    private Quat interpRot(float ratio, final Quat kf1, final Quat kf2) {
        // When both are missing the slerp is skipped. When only one is missing, the rotation is
        // interpolated from or toward identity.
        if (kf1 == null && kf2 == null) {
            return mIdentityRot;
        } else {
            final Quat rot1 = kf1 == null ? mIdentityRot : kf1;
            final Quat rot2 = kf2 == null ? mIdentityRot : kf2;

            return mInterpRot.slerp(ratio, rot1, rot2);
        }
    }

    /**
     * Interpolates between two key frames and returns translation to apply to bone. A null vector
     * is treated as a zero translation. The vector3 objects are not changed by this method. The
     * returned Vector3 may be a member of this class so should not be stored, but instead should
     * be applied then thrown away.
     *
     * @param ratio The ratio to interpolate between kf1 and kf2 at (0.0 to 1.0).
     * @param kf1 The translation at first key frame.
     * @param kf2 The translation at next key frame.
     * @return The Vector3 to apply to bone
     */
    private Vector3 interpTrans(float ratio, final Vector3 kf1, final Vector3 kf2) {
        float kf1x = 0;
        float kf1y = 0;
        float kf1z = 0;
        if (kf1 != null) {
            kf1x = kf1.x;
            kf1y = kf1.y;
            kf1z = kf1.z;
        }

        float kf2x = 0;
        float kf2y = 0;
        float kf2z = 0;
        if (kf2 != null) {
            kf2x = kf2.x;
            kf2y = kf2.y;
            kf2z = kf2.z;
        }

        return mInterpTrans.lerp(ratio, kf1x, kf1y, kf1z, kf2x, kf2y, kf2z);
    }

    /**
     * Interpolates between two key frames and returns scale vector to apply to bone. A null
     * vector is treated as a unit scale. The vector objects are not changed by this method. The
     * returned Vector3 may be a member of this class so should not be stored, but instead should
     * be applied then thrown away.
     *
     * @param ratio The ratio to interpolate between kf1 and kf2 at (0.0 to 1.0).
     * @param kf1 The scale at first key frame.
     * @param kf2 The scale at next key frame.
     * @return The Vector3 to apply to bone
     */
    private Vector3 interpScale(float ratio, final Vector3 kf1, final Vector3 kf2) {
        float kf1x = 1.0f;
        float kf1y = 1.0f;
        float kf1z = 1.0f;
        if (kf1 != null) {
            kf1x = kf1.x;
            kf1y = kf1.y;
            kf1z = kf1.z;
        }

        float kf2x = 1.0f;
        float kf2y = 1.0f;
        float kf2z = 1.0f;
        if (kf2 != null) {
            kf2x = kf2.x;
            kf2y = kf2.y;
            kf2z = kf2.z;
        }

        return mInterpScale.lerp(ratio, kf1x, kf1y, kf1z, kf2x, kf2y, kf2z);
    }

    /**
     * Update the bone transform at the specified key-frame with an interpolation between the
     * neighbor key-frame.
     *
     * @param bone bone to update.
     * @param track the track holding the animation information for this bone.
     * @param left The left keyframe index to interpolate
     * @param right The right keyframe index to interpolate
     * @param time The time in the animation to update
     * @param weight The weight of the update performed
     * @param replace True if this update should begin by overwriting the existing transform,
     *            otherwise False
     */
    private void interpFrame(Bone bone, BoneTrack track, int left, int right,
            float time, float weight, boolean replace) {
        // Position between the two keyframe times. For example, times 1.0 and 1.5 at time 1.2 give
        // a ratio of 0.4.
        float ratio = (time - track.mTime[left])
                / (track.mTime[right] - track.mTime[left]);

        if (replace) {
            if (track.mRotation[left] == null && track.mRotation[right] == null) {
                bone.setOffsetRotation(mIdentityRot);
            } else {
                Quat rot = interpRot(ratio, track.mRotation[left],
                        track.mRotation[right]);
                // A weight other than 1 blends from identity toward the interpolated value. For
                // example, weight 0.25 turns a scale of 2 into 1.25, and a translation of (4,0,0)
                // into (1,0,0).
                if (weight != 1.0f) {
                    rot.slerp(weight, mIdentityRot, rot);
                }
                bone.setOffsetRotation(rot);
            }

            if (track.mTranslation[left] == null && track.mTranslation[right] == null) {
                bone.setOffsetTranslation(mIdentityTrans);
            } else {
                Vector3 trans = interpTrans(ratio, track.mTranslation[left],
                        track.mTranslation[right]);
                if (weight != 1.0f) {
                    trans.lerp(weight, mIdentityTrans, trans);
                }
                bone.setOffsetTranslation(trans);
            }

            if (track.mScale[left] == null && track.mScale[right] == null) {
                bone.setOffsetScale(mIdentityScale);
            } else {
                Vector3 scale = interpScale(ratio, track.mScale[left], track.mScale[right]);
                if (weight != 1.0f) {
                    scale.lerp(weight, mIdentityScale, scale);
                }
                bone.setOffsetScale(scale);
            }
        } else {
            // Additive mode applies only the components present in at least one of the two
            // keyframes.
            if (track.mRotation[left] != null || track.mRotation[right] != null) {
                Quat rot = interpRot(ratio, track.mRotation[left],
                        track.mRotation[right]);
                if (weight != 1.0f) {
                    rot.slerp(weight, mIdentityRot, rot);
                }
                bone.rotateOffset(rot);
            }

            if (track.mTranslation[left] != null || track.mTranslation[right] != null) {
                Vector3 trans = interpTrans(ratio, track.mTranslation[left],
                        track.mTranslation[right]);
                if (weight != 1.0f) {
                    trans.lerp(weight, mIdentityTrans, trans);
                }
                bone.translateOffset(trans);
            }

            if (track.mScale[left] != null || track.mScale[right] != null) {
                Vector3 scale = interpScale(ratio, track.mScale[left], track.mScale[right]);
                if (weight != 1.0f) {
                    scale.lerp(weight, mIdentityScale, scale);
                }
                bone.scaleOffset(scale);
            }
        }
    }

    /**
     * Returns true if keyFrame is a valid key frame that holds the passed in time.
     */
    private boolean isValidFrameForTime(int keyFrame, BoneTrack track, float time) {
        int length = track.mTime.length;
        // The comparisons are strict, so a time exactly on a keyframe fails here and is settled by
        // lowerBounds. The last keyframe covers all later times. With times {0,1,2}, frame 1 is
        // valid for 1.5 but not for 1.0.
        return keyFrame < length && keyFrame >= 0 &&
                    track.mTime[keyFrame] < time &&
                        (keyFrame + 1 == length || track.mTime[keyFrame + 1] > time);
    }

    /**
     * Update the bone's transform following the tracks
     *
     * @param bone bone to update.
     * @param track the track holding the animation information for this bone.
     * @param time The time in the animation to update to.
     * @param weight The weight of the update performed
     * @param replace True if this update should begin by overwriting the existing transform,
     *            otherwise False
     */
    private void updateBone(Bone bone, BoneTrack track, float time, float weight, boolean replace) {

        // First check last look up index it might be the same one still.
        int idx = track.mLastLookupIndex;

        // The checks run in order: the cached frame, then the next one (the usual case when time
        // only advances), then a full binary search.
        if (!isValidFrameForTime(idx, track, time)) {
            // Then check next key frame it might pass
            idx++;

            if (!isValidFrameForTime(idx, track, time)) {
                // Lastly do the look up ourself
                idx = lowerBounds(track.mTime, time);
            }
        }

        // -1 is cached as well. The next call rejects it and then tries frame 0.
        track.mLastLookupIndex = idx;
        // There is no extrapolation: before the first keyframe the first is held, and at or past
        // the last keyframe the last is held.
        if (idx < 0) {
            // Before first kf, just use value of first kf.
            setToFrame(bone, track, 0, weight, replace);
        } else if (idx >= (track.mTime.length - 1)) {
            // After last kf, just apply last kf
            setToFrame(bone, track, track.mTime.length - 1, weight, replace);
        } else {
            // Between kfs, interpolate
            interpFrame(bone, track, idx, idx + 1, time, weight, replace);
        }
    }

    @Override
    public void updateSkeleton(Skeleton skeleton, float time, float weight, boolean replace) {

        int numTracks = mTracks.size();
        for (int i = 0; i < numTracks; i++) {
            BoneTrack track = mTracks.get(i);
            // Tracks are applied in the order they were added. With replace, a later track on the
            // same bone overwrites an earlier one.
            updateBone(skeleton.getBone(track.mBoneIndex), track, time, weight, replace);
        }
    }

    /**
     * Binary search for the index of the last element not greater than value, or -1 if value is
     * before the first element.
     */
    private int lowerBounds(float[] floats, float value) {
        // With floats {0,1,2}, value 1.5 gives 1, value 1.0 gives 1, value 5 gives 2 and value -1
        // gives -1.
        int left = 0;
        int last = floats.length - 1;
        int right = floats.length;

        while (left <= right) {
            int middle = (right - left) / 2 + left;
            boolean pass = middle >= 0 && value >= floats[middle];
            if (pass) {
                if (middle == last) {
                    return middle;
                } else {
                    left = middle + 1;
                    // Stop as soon as value lies before the next element, since middle is then the
                    // last element not greater than value.
                    if (value < floats[left]) {
                        return middle;
                    }
                }
            } else {
                if (middle == last || value < floats[middle + 1]) {
                    right = middle - 1;
                } else {
                    return middle;
                }
            }
        }
        return -1;
    }
}
