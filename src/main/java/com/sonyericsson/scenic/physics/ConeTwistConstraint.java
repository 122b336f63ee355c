package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;

/**
 * A ConeTwistConstraint can be used to simulate ragdoll joints (upper arm, leg, etc).
 *
 */
public class ConeTwistConstraint extends Constraint {

    /**
     * Constructor. Takes a native pointer as a parameter.
     * @param addr Native address to the native object.
     * @see #ConeTwistConstraint()
     */
    protected ConeTwistConstraint(long addr) {
        // Wraps an existing native constraint without allocating or configuring it.
        super(addr);
    }

    /**
     * Allocates a cone twist constraint and calls the main constructor. Usually a
     * setter method (e.g, set()) is called to set the cone twist constraint to a  specific
     * configuration.
     * @see #ConeTwistConstraint(long)
     */
    private ConeTwistConstraint() {
        // Private so that outside code cannot get an allocated but unconfigured constraint. The
        // public constructors always follow it with set().
        this(alloc());
    }

    /**
     * Creates a new {@link ConeTwistConstraint} which will try to keep two rigid bodies in a
     * specific relative orientation (given by the given frame) and a pivot point A in space.
     * @param a The first rigid body.
     * @param frameA A reference frame in A's space (local space).
     */
    public ConeTwistConstraint(RigidBody a, Matrix4 frameA) {
        // set() is native and acts on the object allocated by this(), so it must come second.
        this();
        set(a, frameA);
    }

    /**
     * Create a new {@link ConeTwistConstraint} which will try to keep two rigid bodies in a
     * specific relative orientation (given by the given frames) in space.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param frameB A reference frame in B's space (local space).
     */
    public ConeTwistConstraint(RigidBody a, RigidBody b, Matrix4 frameA, Matrix4 frameB) {
        // Same pattern as the one-body constructor: allocate first, then configure with both
        // bodies and both frames.
        this();
        set(a, b, frameA, frameB);
    }

    /**
     * Returns the native address handed to the protected constructor.
     */
    private static native long alloc();

    /**
     * @param a The first rigid body.
     * @param frameA A reference frame in A's space (local space).
     */
    private native void set(RigidBody a, Matrix4 frameA);
    /**
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param frameB A reference frame in B's space (local space).
     */
    private native void set(RigidBody a, RigidBody b, Matrix4 frameA, Matrix4 frameB);

    /**
     * Turns the angular motor on and off.
     * @param onOff Whether the motor should be on or not.
     */
    public native void enableMotor(boolean onOff);
    /**
     * These accessors are all native and keep no Java-side copy, so each call reads the current
     * native state.
     */
    public native float getDamping();
    public native float getFixThresh();
    /**
     * Fills the caller's matrix instead of returning a new one. getFrameB works the same way.
     */
    public native void getFrameA(Matrix4 frame);
    public native void getFrameB(Matrix4 frame);
    public native int getSolveSwingLimit();
    public native int getSolveTwistLimit();
    public native float getSwingSpan1();
    public native float getSwingSpan2();
    public native float getTwistAngle();
    public native float getTwistLimitSign();
    public native float getTwistSpan();
    public native boolean isPastSwingLimit();
    /**
     * Sets which scenario this joint applies to; translation and rotation or only rotation.
     * @param angularOnly True means rotational constraint (if other COM is set, its translational
     * force will still apply), false for a full constraint.
     */
    public native void setAngularOnly(boolean angularOnly);
    public native void setDamping(float damping);
    public native void setFixThresh(float fixThresh);
    public native void setFrames(Matrix4 frameA, Matrix4 frameB);
    /**
     * This form and the six-argument form below differ only in the extra softness, bias and
     * relaxation values.
     */
    public native void setLimit(float _swingSpan1, float _swingSpan2, float _twistSpan);
    public native void setLimit(float _swingSpan1, float _swingSpan2, float _twistSpan,
            float _softness, float _biasFactor, float _relaxationFactor);
    public native void setLimit(int limitIndex, float limitValue);
    public native void setMaxMotorImpulse(float maxMotorImpulse);
    public native void setMaxMotorImpulseNormalized(float maxMotorImpulse);
    /**
     * Components are passed in x, y, z, w order. The Quat overload below relies on that order.
     */
    public native void setMotorTarget(float qAinB_x, float qAinB_y, float qAinB_z, float qAinB_w);
    /**
     * Sets the motors target rotation (in constraint space).
     * @param qAinB The target rotation in constraint space.
     */
    public void setMotorTarget(Quat qAinB) {
        // Unpacks the quaternion so the native call receives plain floats.
        setMotorTarget(qAinB.getX(), qAinB.getY(), qAinB.getZ(), qAinB.getW());
    }
    public native void setMotorTargetInConstraintSpace(float qAinB_x, float qAinB_y, float qAinB_z,
            float qAinB_w);
    /**
     * Sets motor target rotation in constraint space (the current global transform of the
     * constraint will be used).
     * @param qAinB The target rotation in constraint space.
     */
    public void setMotorTargetInConstraintSpace(Quat qAinB) {
        // Same unpacking as setMotorTarget(Quat), in the same x, y, z, w order.
        setMotorTargetInConstraintSpace(qAinB.getX(), qAinB.getY(), qAinB.getZ(), qAinB.getW());
    }
}
