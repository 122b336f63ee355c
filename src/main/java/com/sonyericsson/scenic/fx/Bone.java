package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.math.DualQuat;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.SMath;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;

/**
 * Represents a point in a skeleton.
 */
public class Bone {

    /**
     * Each dirty bit guards one cached result, and getters clear only their own bit. Setters set
     * every dirty bit at once through POSE_DIRTY.
     */
    private static final int POSEMAT_DIRTY = 1;
    private static final int POSEDQ_DIRTY = 1 << 1;
    /**
     * Also includes OFFSETMAT_DIRTY (1 << 8) and OFFSETDQ_DIRTY (1 << 9), so any pose change
     * invalidates the offset caches too. Combined value is 1 | 2 | 256 | 512 = 771.
     */
    private static final int POSE_DIRTY = POSEMAT_DIRTY | POSEDQ_DIRTY | 1 << 8 | 1 << 9;
    private static final int BONE_HAS_ROTATION = 1 << 2;
    private static final int BONE_HAS_TRANSLATION = 1 << 3;
    private static final int BONE_HAS_SCALE = 1 << 4;
    private static final int LOCAL_HAS_ROTATION = 1 << 5;
    private static final int LOCAL_HAS_TRANSLATION = 1 << 6;
    private static final int LOCAL_HAS_SCALE = 1 << 7;
    private static final int OFFSETMAT_DIRTY = 1 << 8;
    private static final int OFFSETDQ_DIRTY = 1 << 9;

    private ArrayList<Bone> mAttachedBones;
    private Bone mParentBone;

    private Quat mBoneRotation = new Quat();
    private Vector3 mBoneTranslation = new Vector3(0, 0, 0);
    private Vector3 mBoneScale = new Vector3(1, 1, 1);

    private Quat mLocalRotation = new Quat();
    private Vector3 mLocalTranslation = new Vector3(0, 0, 0);
    private Vector3 mLocalScale = new Vector3(1, 1, 1);

    private Matrix4 mOffsetMatrix = new Matrix4();
    private DualQuat mOffsetDualQuat = new DualQuat();

    private DualQuat mBoundDualQuatInv = new DualQuat();
    private DualQuat mWorldDualQuat = new DualQuat();
    private Matrix4 mWorldMatrix = new Matrix4();
    private Matrix4 mBoundMatrixInv = new Matrix4();

    /**
     * Scratch vector reused by getOffsetRotTrans so no allocation happens per call. Concurrent
     * calls on one bone would share it.
     */
    private Vector3 mTransTmp = new Vector3();

    private String mBoneName;
    private int mIndex;
    private int mFlags;

    /**
     * Create a bone with the specified index and name.
     *
     * @param index The index of the created bone.
     * @param boneName The name of the created bone.
     */
    public Bone(int index, String boneName) {
        mIndex = index;
        mBoneName = boneName;
        // Flags start at zero, so no dirty bit is set. Until a setter runs or the bone is attached,
        // getWorldMatrix returns this identity without consulting the parent.
        mWorldMatrix.setIdentity();
    }

    /**
     * Get the index of the bone.
     *
     * @return The index of the bone.
     */
    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mBoneName;
    }

    /**
     * Internal method to retrieve the parent of this bone.
     */
    public Bone getParent() {
        return mParentBone;
    }

    private void setFlag(final int flag) {
        mFlags |= flag;
    }

    private void removeFlag(final int flag) {
        mFlags &= ~flag;
    }

    private boolean hasFlag(final int flag) {
        // True only when every bit of the mask is set, not just any of them.
        return (mFlags & flag) == flag;
    }

    /**
     * Internal method to set the parent of this bone.
     */
    protected void setParent(Bone parent) {
        mParentBone = parent;
    }

    /**
     * Set a bone as child of this bone.
     *
     * @param child The bone to attach as a child to this bone.
     */
    public void attachBone(Bone child) {
        if (mAttachedBones == null) {
            mAttachedBones = new ArrayList<Bone>();
        }
        mAttachedBones.add(child);
        child.setParent(this);
        child.setDirty();
    }

    /**
     * Get the number of child bones.
     *
     * @return The number of attached child bones.
     */
    public int getNumAttachedBones() {
        // The list is created lazily, so a bone that never had children reports zero.
        return mAttachedBones == null ? 0 : mAttachedBones.size();
    }

    /**
     * Get a child bone by number.
     *
     * @param index The number of the child bone to get.
     *
     * @return The child bone.
     * @throws IndexOutOfBoundsException if the child bone was not found.
     */
    public Bone getAttachedBone(int index) {
        if (mAttachedBones == null) {
            // Needed because the lazily created list may still be null; otherwise a
            // NullPointerException would be thrown.
            throw new IndexOutOfBoundsException("Bone has no attached bones.");
        }
        return mAttachedBones.get(index);
    }

    /**
     * Set the offset rotation of this bone. Note, any call to this
     * method will override any previous calls to this method or
     * the rotateOffset method.
     *
     * @param quat The rotation quaternion.
     */
    public void setOffsetRotation(Quat quat) {
        mLocalRotation.set(quat);
        setFlag(LOCAL_HAS_ROTATION);
        setDirty();
    }

    /**
     * Multiplies this bones offset rotation by the quaternion passed in.
     *
     * @param quat
     */
    public void rotateOffset(Quat quat) {
        // Composes with the current offset rotation, which starts at identity. The first call
        // therefore behaves like setOffsetRotation.
        mLocalRotation.mul(quat);
        setFlag(LOCAL_HAS_ROTATION);
        setDirty();
    }

    /**
     * Set the offset translation of this bone. Note, any call to this
     * method will override any previous calls to this method or the translateOffset
     * method.
     *
     * @param vec The translation vector.
     */
    public void setOffsetTranslation(Vector3 vec) {
        mLocalTranslation.set(vec);
        setFlag(LOCAL_HAS_TRANSLATION);
        setDirty();
    }

    /**
     * Add the translation passed in to this bone.
     *
     * @param vec
     */
    public void translateOffset(Vector3 vec) {
        mLocalTranslation.add(vec);
        setFlag(LOCAL_HAS_TRANSLATION);
        setDirty();
    }

    /**
     * Set the offset scale of this bone. Note, any call to this
     * method will override any previous calls to this method or the scaleOffset
     * method.
     *
     * @param vec The scale vector.
     */
    public void setOffsetScale(Vector3 vec) {
        mLocalScale.set(vec);
        setFlag(LOCAL_HAS_SCALE);
        setDirty();
    }

    /**
     * Multiplies this bone's offset scale with the scale vector passed in.
     *
     * @param vec
     */
    public void scaleOffset(Vector3 vec) {
        // Scale starts at (1, 1, 1), so the first call behaves like setOffsetScale.
        mLocalScale.mul(vec);
        setFlag(LOCAL_HAS_SCALE);
        setDirty();
    }

    /**
     * Set the rotation of this bone. This method should normally
     * only be called on a bone which is the root, or is an effector
     * in a skeleton. The pose rotation is applied prior to the
     * offset rotation, which allows an offset rotation to be
     * overridden.
     *
     * @param quat The rotation quaternion.
     */
    public void setBoneRotation(Quat quat) {
        mBoneRotation.set(quat);
        setFlag(BONE_HAS_ROTATION);
        setDirty();
    }

    /**
     * Set the translation of this bone. This method should normally
     * only be called on a bone which is the root, or is an effector
     * in a skeleton. The pose translation is applied prior to the
     * offset translation.
     *
     * @param vec The translation vector.
     */
    public void setBoneTranslation(Vector3 vec) {
        mBoneTranslation.set(vec);
        setFlag(BONE_HAS_TRANSLATION);
        setDirty();
    }

    /**
     * Set the scale of this bone. This method should normally
     * only be called on a bone which is the root, or is an effector
     * in a skeleton. The pose scale is applied prior to the
     * offset scale.
     *
     * @param vec The scale vector.
     */
    public void setBoneScale(Vector3 vec) {
        mBoneScale.set(vec);
        setFlag(BONE_HAS_SCALE);
        setDirty();
    }

    private void setDirty() {
        // Children are invalidated recursively because each child's world transform is built from
        // its parent's cached one.
        setFlag(POSE_DIRTY);
        if (mAttachedBones != null) {
            int numBones = mAttachedBones.size();
            for (int i = 0; i < numBones; i++) {
                mAttachedBones.get(i).setDirty();
            }
        }
    }

    /**
     * Return the world matrix of the bone.
     * This method should only be invoked by a skeleton.
     * @return The world matrix of the bone.
     */
    public Matrix4 getWorldMatrix() {
        // Order applied: parent world, then pose translate, rotate, scale, then offset translate,
        // rotate, scale. Steps whose HAS flag is unset are skipped.
        if (hasFlag(POSEMAT_DIRTY)) {

            if (mParentBone != null) {
                // Copied rather than referenced, so the operations below leave the parent's cache
                // unchanged. The parent recomputes only if its own bit is dirty.
                mWorldMatrix.set(mParentBone.getWorldMatrix());
            } else {
                mWorldMatrix.setIdentity();
            }

            if ((mFlags & BONE_HAS_TRANSLATION) != 0) {
                mWorldMatrix.translate(mBoneTranslation);
            }
            if ((mFlags & BONE_HAS_ROTATION) != 0) {
                mWorldMatrix.rotate(mBoneRotation);
            }
            if ((mFlags & BONE_HAS_SCALE) != 0) {
                mWorldMatrix.scale(mBoneScale);
            }

            if ((mFlags & LOCAL_HAS_TRANSLATION) != 0) {
                mWorldMatrix.translate(mLocalTranslation);
            }
            if ((mFlags & LOCAL_HAS_ROTATION) != 0) {
                mWorldMatrix.rotate(mLocalRotation);
            }
            if ((mFlags & LOCAL_HAS_SCALE) != 0) {
                mWorldMatrix.scale(mLocalScale);
            }

            removeFlag(POSEMAT_DIRTY);

        }
        return mWorldMatrix;
    }

    /**
     * Return the world dualquaternion of the bone.
     * This method should only be invoked by a skeleton.
     * @return The world dualquaternion of the bone.
     */
    public DualQuat getWorldDualQuat() {
        // Scale is never applied on this path because a dual quaternion holds only rotation and
        // translation. With a scale set, this result differs from getWorldMatrix.
        if (hasFlag(POSEDQ_DIRTY)) {

            if (mParentBone != null) {
                mWorldDualQuat.set(mParentBone.getWorldDualQuat());
            } else {
                mWorldDualQuat.setIdentity();
            }

            if ((mFlags & BONE_HAS_TRANSLATION) != 0) {
                mWorldDualQuat.translate(mBoneTranslation);
            }
            if ((mFlags & BONE_HAS_ROTATION) != 0) {
                mWorldDualQuat.rotate(mBoneRotation);
            }
            if ((mFlags & LOCAL_HAS_TRANSLATION) != 0) {
                mWorldDualQuat.translate(mLocalTranslation);
            }
            if ((mFlags & LOCAL_HAS_ROTATION) != 0) {
                mWorldDualQuat.rotate(mLocalRotation);
            }
            removeFlag(POSEDQ_DIRTY);
        }
        return mWorldDualQuat;
    }

    /**
     * Captures the current world transforms as the bound pose. Their inverses are stored, so right
     * after this call world times inverse is the identity offset. Children run after the parent,
     * so they read the parent's freshly computed caches.
     */
    protected void setPose() {
        mBoundDualQuatInv.set(getWorldDualQuat());
        mBoundDualQuatInv.invert();

        mBoundMatrixInv.set(getWorldMatrix());
        mBoundMatrixInv.invert();
        // The bound pose changed, so cached offsets must be rebuilt even if the world transform
        // did not change.
        setFlag(OFFSETMAT_DIRTY | OFFSETDQ_DIRTY);
        if (mAttachedBones != null) {
            for (int i = 0; i < mAttachedBones.size(); i++) {
                mAttachedBones.get(i).setPose();
            }
        }
    }

    /**
     * Reset the offset transform of this bone.
     */
    public void resetOffset() {
        mLocalScale.set(1, 1, 1);
        mLocalTranslation.set(0, 0, 0);
        mLocalRotation.setIdentity();
        setDirty();
        // Clearing the HAS flags makes getWorldMatrix and getWorldDualQuat skip the offset steps
        // entirely. Because the values were reset to identity, a later translateOffset or
        // scaleOffset starts from zero or one.
        removeFlag(LOCAL_HAS_ROTATION | LOCAL_HAS_SCALE | LOCAL_HAS_TRANSLATION);
    }

    /**
     * Return the offset matrix of the bone, that is the bone's world matrix
     * multiplied with the inverse of its bound pose matrix.
     * This method should only be invoked by a skeleton.
     * @return the offset matrix of the bone
     */
    public Matrix4 getOffsetMatrix() {
        if (hasFlag(OFFSETMAT_DIRTY)) {
            // Kept until a setter or setPose marks the bone dirty again.
            mOffsetMatrix.mul(getWorldMatrix(), mBoundMatrixInv);
            removeFlag(OFFSETMAT_DIRTY);
        }
        return mOffsetMatrix;
    }

    /**
     * Bypasses the cache and leaves OFFSETMAT_DIRTY unchanged. Writes the 4x4 product into the
     * array starting at offset.
     */
    public void getOffsetMatrix(float[] offsetMatArray, int offset) {
        SMath.multiply4x4(offsetMatArray, offset, getWorldMatrix().getValues(), 0,
                mBoundMatrixInv.getValues(), 0);
    }

    /**
     * Return the offset dualquaternion of the bone, that is the bone's world
     * dualquaternion multiplied with the inverse of its bound pose dualquaternion.
     * This method should only be invoked by a skeleton.
     * @return the offset dualquaternion of the bone
     */
    public DualQuat getOffsetDualQuat() {
        if (hasFlag(OFFSETDQ_DIRTY)) {
            mOffsetDualQuat.mul(getWorldDualQuat(), mBoundDualQuatInv);
            removeFlag(OFFSETDQ_DIRTY);
        }
        return mOffsetDualQuat;
    }

    public void getOffsetDualQuat(float[] offsetDualQuatArray, int offset) {
        // Recomputed on every call, overwriting the cached offset without clearing OFFSETDQ_DIRTY.
        // Layout: real part x, y, z, w at offset..offset+3, dual part x, y, z, w at
        // offset+4..offset+7.
        mOffsetDualQuat.mul(getWorldDualQuat(), mBoundDualQuatInv);
        Quat r = mOffsetDualQuat.getR();
        Quat d = mOffsetDualQuat.getD();
        offsetDualQuatArray[offset] = r.mX;
        offsetDualQuatArray[offset + 1] = r.mY;
        offsetDualQuatArray[offset + 2] = r.mZ;
        offsetDualQuatArray[offset + 3] = r.mW;
        offsetDualQuatArray[offset + 4] = d.mX;
        offsetDualQuatArray[offset + 5] = d.mY;
        offsetDualQuatArray[offset + 6] = d.mZ;
        offsetDualQuatArray[offset + 7] = d.mW;
    }

    /**
     * Layout: rotation x, y, z, w, then translation x, y, z. The eighth slot is written as 0 so
     * each bone takes the same 8-float stride as getOffsetDualQuat.
     */
    public void getOffsetRotTrans(float[] offsetRotTransArray, int offset) {
        mOffsetDualQuat.mul(getWorldDualQuat(), mBoundDualQuatInv);
        Quat r = mOffsetDualQuat.getR();
        mOffsetDualQuat.getTranslate(mTransTmp);
        offsetRotTransArray[offset] = r.mX;
        offsetRotTransArray[offset + 1] = r.mY;
        offsetRotTransArray[offset + 2] = r.mZ;
        offsetRotTransArray[offset + 3] = r.mW;
        offsetRotTransArray[offset + 4] = mTransTmp.x;
        offsetRotTransArray[offset + 5] = mTransTmp.y;
        offsetRotTransArray[offset + 6] = mTransTmp.z;
        offsetRotTransArray[offset + 7] = 0;
    }

    /**
     * Get the rotation of the offset of the bone.
     * @return the rotation of the offset of the bone
     */
    public Quat getOffsetRotation() {
        // Returns the live field. Changes made through it set no flag, so they are not seen until
        // a setter marks the bone dirty.
        return mLocalRotation;
    }

    /**
     * Get the translation of the offset of the bone
     * @return the translation of the offset of the bone
     */
    public Vector3 getOffsetTranslation() {
        return mLocalTranslation;
    }

    /**
     * Get the scaling of the offset of the bone.
     * @return the scaling of the offset of the bone.
     */
    public Vector3 getOffsetScale() {
        return mLocalScale;
    }

    /**
     * Get the rotation of the pose of the bone.
     * @return the rotation of the pose of the bone.
     */
    public Quat getBoneRotation() {
        return mBoneRotation;
    }

    /**
     * Get the translation of the pose of the bone.
     * @return the translation of the pose of the bone.
     */
    public Vector3 getBoneTranslation() {
        return mBoneTranslation;
    }

    /**
     * Get the scaling of the pose of the bone.
     * @return the scaling of the pose of the bone.
     */
    public Vector3 getBoneScale() {
        return mBoneScale;
    }

}
