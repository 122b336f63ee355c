/*
 * Axis-aligned bounding box backed by a native object: points, volumes or explicit corners grow or
 * set it, and size, center, transforms and intersection tests run natively. getMin and getMax fill
 * two cached vectors from native state on each call.
 */
package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.Transform;

public class AABB extends BoundingVolume {

    /**
     * Reused result holders; each getMin or getMax call overwrites and returns the same object.
     */
    private Vector3 min = new Vector3();
    private Vector3 max = new Vector3();

    /**
     * Private, so outside code gets boxes only from the public constructor or from copy.
     */
    private AABB(long ptr) {
        super(ptr);
    }

    public AABB() {
        this(alloc());
    }
    
    public native void set(AABB other);

    public native void addPoint(float x, float y, float z);
    public native void addVolume(BoundingVolume vol);
    public native void expand(AABB other);
    public native float getWidthX();
    public native float getWidthY();
    public native float getWidthZ();
    public native void clear();

    /**
     * Fills the given vector and returns it.
     */
    public native Vector3 getHalfWidths(Vector3 result);
    public native Vector3 getCenter(Vector3 result);

    public native void set(float minX, float minY, float minZ, float maxX,
            float maxY, float maxZ);

    public Vector3 getMin() {
        _getMin(min);
        return min;
    }

    public Vector3 getMax() {
        _getMax(max);
        return max;
    }

    @Override
    public native void transform(Matrix4 matrix);
    @Override
    public native void transform(Transform matrix);

    @Override
    public native int intersectsWith(BoundingVolume vol);
    @Override
    public native int intersectsWith(BoundingVolume vol, Matrix4 m);
    @Override
    public native int intersectsWith(BoundingVolume vol, Transform t);

    public native void set(Vector3 min, Vector3 max);

    @Override
    public native BoundingVolume copy();

    private native void _getMin(Vector3 ret);
    private native void _getMax(Vector3 ret);

    private static native long alloc();

    @Override
    public native String toString();
}
