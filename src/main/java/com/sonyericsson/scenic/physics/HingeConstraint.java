package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;

/**
 * A HingeConstraint can be used to constrain an object so that it can only move around one axis.
 * There are two choices, using one object or two. Apart from that you can choose to use CMs
 * (center masses) or frames for orientation. Note that a frame always need to specify a paring
 * reference frame on the hinge object; either world orientation or B frame must be selected. The
 * hinge of a door, on a wall is one example (here the DOF (degree of freedom) is limited to 1 due
 * to the rotational constraint, and the action is applied to one object). A chain of swing seats is
 * another (here the DOF is also limited to 1 but the action is applied to two objects in a
 * constrained mutual motion). Note: Setting the physical properties (mass, etc.) and
 * transformations of the hinge constrained object(s) are inherently and naturally governed by the
 * constraint, so using these properties is futile and could cause undesired results.
 *
 */
public class HingeConstraint extends Constraint {

    /**
     * Constructor. Takes a native pointer as a parameter.
     * @param addr Native address to the native object.
     * @see #HingeConstraint()
     */
    protected HingeConstraint(long addr) {
        // Wraps an existing native hinge without allocating or configuring it.
        super(addr);
    }

    /**
     * Allocates a hinge constraint and calls the main constructor. Usually a setter method (e.g,
     * set()) is called to set the hinge constraint to a specific configuration.
     * @see #HingeConstraint(long)
     */
    private HingeConstraint() {
        // Private so that outside code never receives an allocated but unconfigured hinge. Each
        // public constructor pairs it with the set() overload that has the same parameter list.
        this(alloc());
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotation axis
     * (given by the given pivot point and pivot axis) in the world coordinate system.
     * @param a The rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param axisA The rotation axis.
     */
    public HingeConstraint(RigidBody a, Vector3 pivotA, Vector3 axisA) {
        // One-body form with a pivot point and an axis. Both are Vector3, so swapping pivotA and
        // axisA still compiles.
        this();
        set(a, pivotA, axisA);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotated axis
     * (given by the given pivot points and pivot axes) in the world coordinate system.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     * @param axisA The rotation axis in A's space (local space).
     * @param axisB The rotation axis in B's space (local space).
     */
    public HingeConstraint(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB, Vector3 axisA,
            Vector3 axisB) {
        // Pivots come before axes here (pivotA, pivotB, axisA, axisB). All four are Vector3, so
        // the compiler does not catch a wrong order.
        this();
        set(a, b, pivotA, pivotB, axisA, axisB);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotation axis
     * (given by the given frame) in the world coordinate system.
     * @param a The rigid body.
     * @param frameA A reference frame in A's space (local space).
     */
    public HingeConstraint(RigidBody a, Matrix4 frameA) {
        // One-body form that uses a local frame in place of a pivot and an axis.
        this();
        set(a, frameA);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotated axis
     * (given by the given frames) in the world coordinate system.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param frameB A reference frame in B's space (local space).
     */
    public HingeConstraint(RigidBody a, RigidBody b, Matrix4 frameA, Matrix4 frameB) {
        // Two-body form that uses a local frame for each body.
        this();
        set(a, b, frameA, frameB);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotation axis
     * (given by the given pivot point and pivot axis) in the world coordinate system.
     * @param a The rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param axisA The rotation axis.
     * @param useReferenceFrameA The reference frame.
     */
    public HingeConstraint(RigidBody a, Vector3 pivotA, Vector3 axisA, boolean useReferenceFrameA) {
        // Same as the three-argument pivot form, with the reference-frame flag passed on to set().
        this();
        set(a, pivotA, axisA, useReferenceFrameA);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotated axis
     * (given by the given pivot points and pivot axes) in the world coordinate system.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     * @param axisA The rotation axis in A's space (local space).
     * @param axisB The rotation axis in B's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    public HingeConstraint(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB, Vector3 axisA,
        Vector3 axisB, boolean useReferenceFrameA) {
        // Same argument order as the six-argument pivot form, with the flag added last.
        this();
        set(a, b, pivotA, pivotB, axisA, axisB, useReferenceFrameA);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotation axis
     * (given by the given frame) in the world coordinate system.
     * @param a The rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    public HingeConstraint(RigidBody a, Matrix4 frameA, boolean useReferenceFrameA) {
        // Same as the one-body frame form, plus the reference-frame flag.
        this();
        set(a, frameA, useReferenceFrameA);
    }

    /**
     * Constructor. Creates a new hinge constraint which will try to keep a specific rotated axis
     * (given by the given frames) in the world coordinate system.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param frameB A reference frame in B's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    public HingeConstraint(RigidBody a, RigidBody b, Matrix4 frameA, Matrix4 frameB,
            boolean useReferenceFrameA) {
        // Same as the two-body frame form, plus the reference-frame flag.
        this();
        set(a, b, frameA, frameB, useReferenceFrameA);
    }

    /** Allocate memory for a hinge constraint object on the native side */
    private static native long alloc();

    /**
     * @param a The rigid body.
     * @param axisA The rotation axis.
     * @param pivotA A reference point in A's space (local space).
     */
    private native void set(RigidBody a, Vector3 pivotA, Vector3 axisA);
    /**
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     * @param axisA The rotation axis in A's space (local space).
     * @param axisB The rotation axis in B's space (local space).
     */
    private native void set(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB, Vector3 axisA,
            Vector3 axisB);
    /**
     * @param a The rigid body.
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
     * @param a The rigid body.
     * @param axisA The rotation axis.
     * @param pivotA A reference point in A's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    private native void set(RigidBody a, Vector3 pivotA, Vector3 axisA, boolean useReferenceFrameA);
    /**
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     * @param axisA The rotation axis in A's space (local space).
     * @param axisB The rotation axis in B's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    private native void set(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB,
            Vector3 axisA, Vector3 axisB, boolean useReferenceFrameA);
    /**
     * @param a The rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    private native void set(RigidBody a, Matrix4 frameA, boolean useReferenceFrameA);
    /**
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameA A reference frame in A's space (local space).
     * @param frameB A reference frame in B's space (local space).
     * @param useReferenceFrameA The reference frame.
     */
    private native void set(RigidBody a, RigidBody b, Matrix4 frameA, Matrix4 frameB,
            boolean useReferenceFrameA);

    /**
     * Enables or disables the angular motor.
     * @param enable Whether the angular motor will be enabled.
     * @param targetVelocity The target velocity of the motor.
     * @param maxMotorImpulse The maximum force.
     */
    public native void enableAngularMotor(boolean enable, float targetVelocity,
            float maxMotorImpulse);
    /**
     * Takes only the on/off switch. enableAngularMotor also passes a target velocity and an
     * impulse limit in the same call.
     */
    public native void enableMotor(boolean enable);
    /**
     * Ask if the hinge constraint currently considers the DOF to be unrestricted (J curve of
     * performance). This is the case if you have used the setting "angularOnly = true" all
     * translational forces are suppressed.
     */
    public native boolean getAngularOnly();
    /**
     * Ask if the motor is currently on or off. Note: An enabled motor can still be overridden by
     * limits if the current joint angle is past the limit.
     */
    public native boolean getEnableAngularMotor();
    /**
     * Get the local transform from this joint to the centre for mass of the associated simulation
     * object.
     * @param frame The local joint frame in the local space of the object this joint is associated
     * with.
     */
    public native void getFrameA(Matrix4 frame);
    /**
     * Get the local transform from this joint to the centre for mass of the associated simulation
     * object.
     * @param frame The local joint frame in the local space of the object the other joint is
     * associated with.
     */
    public native void getFrameB(Matrix4 frame);
    /**
     * Return the hinge angle w.r.t. at the current point of time.
     */
    public native float getHingeAngle();
    /**
     * Performs an explicit interrogation of the current hinge angle. NOTE: It is not necessary to
     * use this method. You will get the current angle automatically by using getHingeAngle()
     * without arguments. However you get this angle from an explicit calculation based on the
     * current pose of the two CMs for this Hinge. The difference between this method and the
     * previous is that this method lets you calculate the hinge angle that a new pair of poses will
     * give; the poses do not need to be the ones that are currently in use. But note that it is not
     * possible to "side load" an angle for null transition.
     * @param frameA The pose of CM w.r.t. A to be used for calculating the hinge angle.
     * @param frameB The pose of CM w.r.t. B to be used for calculating the hinge angle.
     */
    public native float getHingeAngle(Matrix4 frameA, Matrix4 frameB);
    /**
     * These getters are native and read the hinge on every call. Nothing is cached on the Java
     * side.
     */
    public native float getLimitSign();
    /**
     * Gets the lower limit.
     */
    public native float getLowerLimit();
    public native float getMaxMotorImpulse();
    public native float getMotorTargetVelocity();
    public native int getSolveLimit();
    public native float getUpperLimit();
    public native boolean getUseFrameOffset();
    /**
     * Set the DOF to rotational only. In this scenario the joint will exhibit a constraint
     * analogous to a mechanical Cardan joint. In this mode the extent of the "forces" on the CM of
     * the constrained object(s) is more closely controlled for a path that can consist of several
     * segments. So for instance a simulation of a door hinge could advantageously set this flag to
     * true. Default behaviour although at first sight seeming more natural is probably not the
     * best!
     *
     * WARNING: Note that if you only use rotational constraint then a COM other than the CM (o_CM
     * R) of the primary object should be set for "exact" correspondence to an analogous CAD/CAM
     * model (in the case of 1 hinged object, if no transformation is applied to the object, then
     * this means in the created rbMesh configuration) If no o_CM R is specified "inertia and mass"
     * will affect the movement of the pivot pt of the joint which may not be what you intend!
     * @param enable True for rotational only, false for
     * full constraint.
     */
    public native void setAngularOnly(boolean enable);
    /**
     * Limit the rotation axis.
     * @param axis The axis along which the hinge will work.
     */
    public native void setAxis(Vector3 axis);
    /**
     * The five-argument overload below takes the same low and high plus softness, bias and
     * relaxation values.
     */
    public native void setLimit(float low, float high);
    public native void setLimit(float low, float high, float _softness, float _biasFactor,
        float _relaxationFactor);
    public native void setMaxMotorImpulse(float maxMotorImpulse);
    /**
     * Two floats: a target angle and a time step. Not to be confused with the five-float
     * quaternion overload below.
     */
    public native void setMotorTarget(float targetAngle, float dt);
    /**
     * Quaternion components in x, y, z, w order, followed by dt. setMotorTarget(Quat, float)
     * depends on that order.
     */
    public native void setMotorTarget(float qAinB_x, float qAinB_y, float qAinB_z, float qAinB_w,
            float dt);
    /**
     * Sets the motor target rotation.
     * @param qAinB The target rotation.
     * @param dt The time interval in which the target should be reached.
     */
    public void setMotorTarget(Quat qAinB, float dt) {
        // Unpacks the quaternion so the native side receives plain floats.
        setMotorTarget(qAinB.getX(), qAinB.getY(), qAinB.getZ(), qAinB.getW(), dt);
    }
    public native void setUseFrameOffset(boolean useOffset);
}
