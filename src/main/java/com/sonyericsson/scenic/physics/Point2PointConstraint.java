package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.math.Vector3;

/**
 * The class Point2PointConstraint constrains two {@link RigidBody} so that a pivot is moved to the
 * same place in world coordinates. This "point" will allows two rigid bodies to join up in
 * world-space (where they apparently "should" be), but for the physics to allow the bodies to move
 * relative to one another (a bit like a ball and joint). Note: Forget using the CMs (centre of
 * mass) of the objects as settings for the pivot points; the CM may be astronomically high (the
 * engine still maintain a continuous integration of the mass over all objects) if no o_CM R has
 * been set.
 *
 */
public class Point2PointConstraint extends Constraint {
    /**
     * Reused by getPivotA(). Every call returns this same instance and the next call overwrites
     * it, so callers copy it to keep an older value.
     */
    private Vector3 mPivotA = new Vector3();
    /**
     * Same reuse rule, for getPivotB().
     */
    private Vector3 mPivotB = new Vector3();
    /**
     * Constructor. Takes a native pointer as a parameter.
     * @param addr Native address to the native object.
     * @see #Point2PointConstraint()
     */
    protected Point2PointConstraint(long addr) {
        // Wraps an existing native constraint. Nothing is allocated or configured here.
        super(addr);
    }
    /**
     * Allocates a point to point constraint and calls the main constructor. Usually a
     * setter method (e.g, setPivot()) is called to set the point to point constraint
     * to a specific configuration.
     * @see #Point2PointConstraint(long)
     */
    private Point2PointConstraint() {
        // Private so that outside code cannot get a constraint without pivots. The public
        // constructors always call set() next.
        this(alloc());
    }
    /**
     * Constructor. Creates a new point to point constraint which will try to keep a specific pivot
     * point in the world coordinate system.
     * @param a The rigid body.
     * @param pivotA A reference point in A's space (local space).
     */
    public Point2PointConstraint(RigidBody a, Vector3 pivotA) {
        // set() runs on the native object from this(), so it must come second.
        this();
        set(a, pivotA);
    }
    /**
     * Constructor. Creates a new point to point constraint which will try to keep a specific pivot
     * point join up two rigid bodies.
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     */
    public Point2PointConstraint(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB) {
        // pivotA and pivotB are both Vector3, so passing them in the wrong order still compiles.
        this();
        set(a, b, pivotA, pivotB);
    }

    /** Allocate memory for a point 2 point constraint object on the native side */
    private static native long alloc();

    /**
     * @param a The first rigid body.
     * @param pivotA A reference point in A's space (local space).
     */
    private native void set(RigidBody a, Vector3 pivotA);
    /**
     * @param a The first rigid body.
     * @param b The second rigid body.
     * @param pivotA A reference point in A's space (local space).
     * @param pivotB A reference point in B's space (local space).
     */
    private native void set(RigidBody a, RigidBody b, Vector3 pivotA, Vector3 pivotB);

    /**
     * Gets the local pivot point for A object.
     * @param pivot A reference point in A's space (local space).
     */
    public native void getPivotA(Vector3 pivot);

    /**
     * Gets the local pivot point for B object.
     * @param pivot A reference point in B's space (local space).
     */
    public native void getPivotB(Vector3 pivot);

    /**
     * Sets the pivot point.
     * @param pivot The pivot point that will be moved to the same point in space as the other pivot.
     */
    public native void setPivot(Vector3 pivot);

    /**
     * Sets the pivot points on both these objects.
     * @param pivotA The pivot point on the first object.
     * @param pivotB The pivot point on the second object.
     */
    public native void setPivot(Vector3 pivotA, Vector3 pivotB);

    /**
     * Gets the local pivot point for A object.
     */
    public Vector3 getPivotA() {
        // Refreshes the cached vector from native state on every call, so pivots changed by
        // setPivot are seen.
        getPivotA(mPivotA);
        return mPivotA;
    }
    /**
     * Gets the local pivot point for B object.
     */
    public Vector3 getPivotB() {
        getPivotB(mPivotB);
        return mPivotB;
    }
}
