package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * A CollisionShape defines the structure of a {@link RigidBody} so that it can interact with the
 * physical world in the {@link com.sonyericsson.scenic.PhysicsNode}. One CollisionShape can be
 * shared to multiple rigid bodies.
 */
public class CollisionShape extends NativeClass {
    /** Enum representing a collision shape type. */
    public static int TYPE_AABB = 0;
    /** Enum representing a collision shape type. */
    public static int TYPE_SPHERE = 1;

    /**
     * Constructor. Takes a native pointer as a parameter.
     * @param addr Native address to the native object.
     * @see #CollisionShape()
     */
    protected CollisionShape(long addr) {
        // Wraps a native shape that already exists. No allocation happens here.
        super(addr);
    }

    /**
     * Allocates a collision shape on the native side and calls the main constructor. Usually a
     * setter method (e.g, {@link #setBox(Vector3)}) is called to set the shape to one that its
     * intended to be.
     * @see #CollisionShape(long)
     */
    public CollisionShape() {
        // alloc() runs before the base constructor, so each shape made this way gets its own fresh
        // native object. The shape has no form until one of the protected setters below runs, and
        // only this package or a subclass can call those.
        this(alloc());
    }

    /** Allocate a new collision shape on the native side */
    private static native long alloc();

    /**
     * Sets the collision shape to a special empty shape type used with softbodies.
     */
    protected native void setEmpty();
    /**
     * Sets the collision shape to a box.
     * @param halfExtents The box half extents (half the size).
     */
    protected native void setBox(Vector3 halfExtents);
    /**
     * Sets the collision shape to a capsule.
     * @param radius The capsule radius.
     * @param height The capsule height (length).
     */
    protected native void setCapsule(float radius, float height);
    /**
     * Sets the collision shape to a sphere.
     * @param radius The sphere radius.
     */
    protected native void setSphere(float radius);
}
