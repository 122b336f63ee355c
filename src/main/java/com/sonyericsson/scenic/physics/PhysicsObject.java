package com.sonyericsson.scenic.physics;

/**
 * This is an interface defining methods and behavior for a physics object in the physics engine.
 * Each physics object added to the physics world must be an implementer of the PhysicsObject
 * interface. The object must be able to be named and have resources released.
 */
public interface PhysicsObject {
    /**
     * Returns the name of the physics object. Optional.
     *
     * @return The name which is set as the physics object name.
     */
    public String getName();

    /**
     * Sets a name on the physics object.
     * @param n The physics object name.
     */
    public void setName(String n);

    /**
     * Releases all native resources held by this physics object.
     */
    public void release();
}
