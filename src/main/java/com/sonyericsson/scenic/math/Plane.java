package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * Represents a mathematical plane.
 */
public class Plane extends NativeClass {

    /**
     * A single buffer reused by getNormal(), shared across all calls.
     */
    private Vector3 mNormal = new Vector3();

    /**
     * The native object is allocated here, and its handle is passed to NativeClass.
     */
    public Plane() {
        super(alloc());
    }

    private Plane(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * Allocates a new native plane and then copies other into it, so the two planes never share a
     * handle.
     */
    public Plane(Plane other) {
        this(alloc());
        set(other);
    }

    /**
     * Constructs a plane with the specified equation. The plane equation is ax  + by + cz + d = 0.
     *
     * @param a parameter a
     * @param b parameter b
     * @param c parameter c
     * @param d parameter d
     */
    public Plane(float a, float b, float c, float d) {
        this(alloc());
        set(a, b, c, d);
    }

    /**
     * Constructs this plane from the specified normal and distance.
     */
    public Plane(Vector3 normal, float d) {
        this(alloc());
        set(normal, d);
    }

    public native void set(float a, float b, float c, float d);

    public native void set(Plane right);

    public native void set(Vector3 normal, float d);

    public native void calculate(Vector3 point1, Vector3 point2, Vector3 point3);

    /**
     * Returns the same Vector3 on every call, and the next call overwrites it. Copy the values to
     * keep them.
     */
    public Vector3 getNormal() {
        Vector3 ret = mNormal;
        getNormal(ret);
        return ret;
    }

    /**
     * Returns the signed distance (positive or negative) from the given point to the plane. The
     * distance is positive if the point p is on the same side of the plane as the plane's normal;
     * negative otherwise.
     *
     * @param p Point 3D
     */
    public native float getDistanceToPoint(Vector3 p);

    /**
     * Returns the distance of the plane from the origin.
     * @return the plane distance
     */
    public native float getDistance();

    /**
     * Finds the intersection point of three planes.
     *
     * @param plane0 first plane to intersect
     * @param plane1 second plane to intersect
     * @param intersection the intersection of these three planes
     * @return true if an intersection point was found
     */
    public native boolean getPlaneIntersection(Plane plane0, Plane plane1, Vector3 intersection);

    private native void getNormal(Vector3 out);

    /**
     * Each public constructor calls this exactly once to get a handle for a new native plane.
     */
    private native static long alloc();
}
