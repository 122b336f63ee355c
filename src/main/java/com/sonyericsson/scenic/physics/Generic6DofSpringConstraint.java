package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Generic 6 DOF constraint that allows to set spring motors to any translational and rotational DOF
 */
public class Generic6DofSpringConstraint extends Constraint {
  /** Translation on the X-axis */
  public static final int TRANSLATION_X = 0;
  /** Translation on the Y-axis */
  public static final int TRANSLATION_Y = 1;
  /** Translation on the Z-axis*/
  public static final int TRANSLATION_Z = 2;
  /** Rotation around the X-axis */
  public static final int ROTATION_X = 3;
  /** Rotation around the Y-axis */
  public static final int ROTATION_Y = 4;
  /** Rotation around the Z-axis */
  public static final int ROTATION_Z = 5;

    /**
     * Constructor. Takes a native pointer as a parameter.
     * @param addr Native address to the native object.
     * @see #Generic6DofSpringConstraint()
     */
    protected Generic6DofSpringConstraint(long addr) {
        // Wraps an existing native constraint without allocating or configuring it.
        super(addr);
    }

    /**
     * Allocates a generic 6 DOF spring constraint and calls the main constructor. Usually a
     * setter method (e.g, set()) is called to set the generic 6 DOF spring constraint to a
     * specific configuration.
     * @see #Generic6DofSpringConstraint(long)
     */
    private Generic6DofSpringConstraint() {
        // Private so that an allocated constraint is always configured by set() before outside
        // code sees it.
        this(alloc());
    }

    /**
     * Creates a new generic 6 DOF spring constraint which will try to keep two rigid bodies in a
     * specific relative orientation (given by the given frames) in space.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param frameInA A reference frame in A's space (local space).
     * @param frameInB A reference frame in B's space (local space).
     * @param useLinearReferenceFrameA Whether frameInA or frameInB is used as reference.
     * @see RigidBody
     */
    public Generic6DofSpringConstraint(RigidBody a, RigidBody b, Matrix4 frameInA, Matrix4 frameInB,
            boolean useLinearReferenceFrameA) {
        // set() acts on the native object from this(), so the allocation has to come first.
        this();
        set(a, b, frameInA, frameInB, useLinearReferenceFrameA);
    }

    /**
     * Returns the native address handed to the protected constructor.
     */
    private static native long alloc();

    /**
     * The boolean picks whether frameInA or frameInB serves as the linear reference frame.
     */
    private native void set(RigidBody a, RigidBody b, Matrix4 frameInA, Matrix4 frameInB, boolean useLinearReferenceFrameA);

    /**
     * Enables or disables the spring mode for a specific degree of freedom.
     * @param index The index of the degree of freedom. One of TRANSLATION_X/Y/Z or
     * ROTATION_X/Y/Z.
     * @param onOff Whether to turn spring mode on or off.
     */
    public native void enableSpring(int index, boolean onOff);
    /**
     * Sets the axis in RigidBody A.
     * @param axis1 The vector along axis A.
     * @param axis2 The vector orthogonal to axis A.
     */
    public native void setAxis(Vector3 axis1, Vector3 axis2);
    /**
     * Sets the damping for spring mode on a specific degree of freedom.
     * @param index The index of the degree of freedom. One of TRANSLATION_X/Y/Z or
     * ROTATION_X/Y/Z.
     * @param damping The damping value.
     */
    public native void setDamping(int index, float damping);
    /**
     * Overload without an index. The indexed form and the other per-DOF setters take one of
     * TRANSLATION_X to ROTATION_Z, that is 0 to 5.
     */
    public native void setEquilibriumPoint();
    /**
     * Sets the equilibrium points of the spring for a specific degree of freedom.
     * @param index The index of the degree of freedom. One of TRANSLATION_X/Y/Z or
     * ROTATION_X/Y/Z.
     */
    public native void setEquilibriumPoint(int index);
    /**
     * Sets the limit for a specific degree of freedom.
     * @param index The index of the degree of freedom. One of TRANSLATION_X/Y/Z or
     * ROTATION_X/Y/Z.
     * @param low Lower limit.
     * @param high Upper limit.
     */
    public native void setLimit(int index, float low, float high);
    /**
     * Sets the stiffness for spring mode on a specific degree of freedom.
     * @param index The index of the degree of freedom. One of TRANSLATION_X/Y/Z or
     * ROTATION_X/Y/Z.
     * @param stiffness The stiffness value.
     */
    public native void setStiffness(int index, float stiffness);
}
