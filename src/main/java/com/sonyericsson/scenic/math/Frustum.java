package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.Transform;

/**
 * The view frustum of a camera, a bounding volume made of six planes whose state lives in native
 * memory next to its camera; instances come from {@code Camera.getFrustum()}. Plane indices: 0
 * near, 1 far, 2 left, 3 right, 4 bottom, 5 top. The normals point out of the frustum (DepthSorter
 * takes the inverted near-plane normal as the depth axis growing away from the camera).
 */
public class Frustum extends BoundingVolume {

    /**
     * getPlane and getNearTopRight return these same instances, refreshed from native state on
     * every call; copy them to keep a value across calls.
     */
    private final Plane[] mPlanes = new Plane[6];
    private final Vector3 mNearTopRight = new Vector3();

    private Frustum(long ptr) {
        super(ptr);
    }

    /**
     * Returns one of the six planes.
     *
     * @param index 0 near, 1 far, 2 left, 3 right, 4 bottom, 5 top
     * @return the plane, shared between calls
     */
    public Plane getPlane(int index) {
        if (mPlanes[index] == null) {
            mPlanes[index] = new Plane();
        }
        _getPlane(index, mPlanes[index]);
        return mPlanes[index];
    }

    /**
     * Returns the top right corner of the near plane.
     *
     * @return the corner, shared between calls
     */
    public Vector3 getNearTopRight() {
        _getNearTopRight(mNearTopRight);
        return mNearTopRight;
    }

    @Override
    public native void transform(Matrix4 matrix);

    @Override
    public native void transform(Transform transform);

    @Override
    public native int intersectsWith(BoundingVolume vol);

    @Override
    public native int intersectsWith(BoundingVolume vol, Transform transform);

    @Override
    public native int intersectsWith(BoundingVolume vol, Matrix4 transform);

    @Override
    public native BoundingVolume copy();

    private native void _getPlane(int index, Plane result);

    private native void _getNearTopRight(Vector3 result);
}
