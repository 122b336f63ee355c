package com.sonyericsson.scenic.math;

/**
 * A dual quaternion r + e d holding a rotation and a translation, used to skin meshes without the
 * artefacts of blended matrices. The real part r is the rotation; the dual part d is
 * 0.5 * t * r for a translation t applied after the rotation. Products compose like matrices:
 * {@code a.mul(b)} applies b first, then a.
 */
public class DualQuat {

    private final Quat mR = new Quat(0.0f, 0.0f, 0.0f, 1.0f);
    private final Quat mD = new Quat(0.0f, 0.0f, 0.0f, 0.0f);
    private final Quat mTmp = new Quat();
    private final Quat mTmp2 = new Quat();

    /**
     * Constructs the identity: no rotation, no translation.
     */
    public DualQuat() {
    }

    /**
     * Returns the real part, the rotation. The returned object is this dual quaternion's own.
     *
     * @return the real part
     */
    public Quat getR() {
        return mR;
    }

    /**
     * Returns the dual part. The returned object is this dual quaternion's own.
     *
     * @return the dual part
     */
    public Quat getD() {
        return mD;
    }

    /**
     * Copies another dual quaternion.
     *
     * @param other the one to copy
     * @return this
     */
    public DualQuat set(DualQuat other) {
        mR.set(other.mR);
        mD.set(other.mD);
        return this;
    }

    /**
     * Sets this to the identity.
     *
     * @return this
     */
    public DualQuat setIdentity() {
        mR.set(0.0f, 0.0f, 0.0f, 1.0f);
        mD.set(0.0f, 0.0f, 0.0f, 0.0f);
        return this;
    }

    /**
     * Sets this to left * right, the transform that applies right first and then left. Either
     * argument may be this.
     *
     * @param left the left factor
     * @param right the right factor
     * @return this
     */
    public DualQuat mul(DualQuat left, DualQuat right) {
        // d = left.r * right.d + left.d * right.r, computed before r is overwritten.
        mTmp.mul(left.mR, right.mD);
        mTmp2.mul(left.mD, right.mR);
        mTmp.add(mTmp2);
        mR.mul(left.mR, right.mR);
        mD.set(mTmp);
        return this;
    }

    /**
     * Appends a translation: this = this * T(translation), so the translation is applied before
     * this transform, like {@link Matrix4#translate(Vector3)}.
     *
     * @param translation the translation
     * @return this
     */
    public DualQuat translate(Vector3 translation) {
        // T = (1, 0.5 t), so this * T = (r, r * 0.5 t + d).
        mTmp.set(translation.x * 0.5f, translation.y * 0.5f, translation.z * 0.5f, 0.0f);
        mTmp.mul(mR, mTmp);
        mD.add(mTmp);
        return this;
    }

    /**
     * Appends a rotation: this = this * R(rotation).
     *
     * @param rotation the rotation, a unit quaternion
     * @return this
     */
    public DualQuat rotate(Quat rotation) {
        mR.mul(rotation);
        mD.mul(rotation);
        return this;
    }

    /**
     * Inverts this dual quaternion: r' = r^-1 and d' = -r^-1 d r^-1.
     *
     * @return this
     */
    public DualQuat invert() {
        mR.invert();
        mTmp.mul(mR, mD);
        mTmp.mul(mR);
        mD.set(mTmp).neg();
        return this;
    }

    /**
     * Writes the translation of this transform, 2 * d * conj(r), into dest.
     *
     * @param dest receives the translation
     * @return dest
     */
    public Vector3 getTranslate(Vector3 dest) {
        mTmp.set(mR).conj();
        mTmp.mul(mD, mTmp);
        dest.set(mTmp.mX * 2.0f, mTmp.mY * 2.0f, mTmp.mZ * 2.0f);
        return dest;
    }
}
