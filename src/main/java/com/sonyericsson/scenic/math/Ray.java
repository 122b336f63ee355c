package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Ray whose state lives in native memory at the address held by NativeClass. Origin and direction
 * are read through native calls.
 */
public class Ray extends NativeClass {
    /**
     * A distance this large stands for no intersection.
     */
    public static final float NO_INTERSECTION = 1e30f;

    /**
     * Reused output buffers for the no-argument getters.
     */
    private Vector3 mOrigin = new Vector3();
    private Vector3 mDirection = new Vector3();

    protected Ray(long address) {
        super(address);
    }

    public Ray(float originX, float originY, float originZ, float dirX, float dirY, float dirZ) {
        // The native object must be allocated before the native setters below can write to it.
        this(alloc());
        setOrigin(originX, originY, originZ);
        setDirection(dirX, dirY, dirZ);
    }

    public Ray(Vector3 origin, Vector3 direction) {
        this(alloc());
        setOrigin(origin);
        setDirection(direction);
    }

    public Ray() {
        this(alloc());
    }

    private static native long alloc();

    public native void set(Ray other);

    /**
     * Writes the direction of this ray into result.
     *
     * @param result The result
     */
    public native void getDirection(Vector3 result);

    public native void getOrigin(Vector3 result);

    public native float intersectsTriangle(Vector3 a, Vector3 b, Vector3 c, float maxDist);

    /**
     * Computes where this ray hits the plane.
     *
     * @param result Receives the intersection point
     * @return Whether the ray intersects the plane
     */
    public native boolean getIntersectionPoint(Plane plane, Vector3 result);

    public native boolean intersectsWith(AABB aabb, Vector3 vec);

    public native boolean intersectsWith(BoundingVolume bv, Vector3 result);

    public native void setOrigin(float x, float y, float z);

    public native void setDirection(float x, float y, float z);

    public native void setDirection(Vector3 ray);

    public native void setOrigin(Vector3 ori);

    public native void setOrigin(Vector4 ori);

    public native void toModelSpace(Ray ray, Transform item);

    /**
     * Returns the direction in a vector that is reused between calls.
     *
     * @return The direction
     */
    public Vector3 getDirection() {
        // Returns the same Vector3 on every call. Copy it if it must outlive the next call.
        getDirection(mDirection);
        return mDirection;
    }

    @Override
    public String toString() {
        // Calls the getters, which overwrite the shared origin and direction buffers.
        return "origin: " + getOrigin() + " direction: " + getDirection();
    }

    /**
     * Returns the origin in a vector that is reused between calls.
     *
     * @return The origin
     */
    public Vector3 getOrigin() {
        getOrigin(mOrigin);
        return mOrigin;
    }
}
