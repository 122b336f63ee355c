/*
 * Abstract base for bounding volumes held in native objects, declaring transform, intersection
 * test and copy. Intersection tests return one of the int constants Outside, Intersects or Inside,
 * optionally after applying a Matrix4 or Transform.
 */
package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.util.NativeClass;

public abstract class BoundingVolume extends NativeClass {
    /**
     * Kinds of bounding volume.
     */
    public static enum Type {
        AABB,
        OBB,
        Sphere,
        Frustum
    }

    /**
     * Results of intersectsWith, ordered from no overlap to full containment.
     */
    public static final int Outside = 0;
    public static final int Intersects = 1;
    public static final int Inside = 2;

    /**
     * Leaves pointer setup to NativeClass's no-argument constructor.
     */
    protected BoundingVolume() {
    }

    protected BoundingVolume(long ptr) {
        super(ptr);
    }

    public abstract void transform(Matrix4 transform);
    public abstract void transform(Transform transform);
    public abstract int intersectsWith(BoundingVolume boundingVolume);
    public abstract int intersectsWith(BoundingVolume boundingVolume,
                                       Transform transform);
    public abstract int intersectsWith(BoundingVolume boundingVolume,
                                       Matrix4 transform);

    public abstract BoundingVolume copy();
}
