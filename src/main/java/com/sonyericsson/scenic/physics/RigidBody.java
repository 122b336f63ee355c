package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Represents a {@link CollisionShape} inserted into the physics world.
 * <p>
 * A rigid body is constructed with a {@link CollisionShape} that defines its structure.<br>
 * The rigid body represents one instance of the shape - this structure is where the motion states
 * are maintained, as well as forces and velocity.<br>
 * Local forces can be applied to parts of the object, while the mass distribution is specified by
 * the shape. In contrast, a particle assumes all forces are applied on the center of mass.<br>
 * This gives the effect of e.g. different reactions for two otherwise identical spheres where one
 * ball is pushed softly on the side while the other is pushed hard on the top: One
 * will start rolling while the other goes airborne.<br>
 * <p>
 * The body has a motion state, so an attached {@link SceneNode} can receive feedback on
 * the movements.
 * <p>
 */
public class RigidBody extends NativeClass implements PhysicsObject {
    /** Enum representing a dynamics type (one can change dynamics type of an object during
     * runtime). Dynamic objects are moved by the physics simulation.
     */
    public static final int TYPE_DYNAMIC = 0;
    /** Enum representing a dynamics type (one can change dynamics type of an object during
     * runtime). Static objects are ones that does not move, for example walls, floors and other
     * constraints in the world, like pivots, hinges and bridge joints.
     */
    public static final int TYPE_STATIC = 1;
    /** Enum representing a dynamics type (one can change dynamics type of an object during
     * runtime). This is a rigid body that can move around by setting its position or
     * velocity (e.g. a moving platform type).
     */
    public static final int TYPE_KINEMATIC = 2;
    /** Enum representing a static object. */
    public static final int CF_STATIC_OBJECT= 1;
    /** Enum representing an object that is affected by a motion master (i.e. a "puppet"). But note
     * that a character is really a particular type of kinematic object (its type is actually
     * kinematic, not character).
     */
    public static final int CF_KINEMATIC_OBJECT = 2;
    /** Enum representing an object that does not need contact response but is recorded for contact
     * reporting.
     */
    public static final int CF_NO_CONTACT_RESPONSE = 4;
    /** Enum representing a flag for rigid bodies, defining if contact callback method
     * should be called.
     */
    public static final int CF_CUSTOM_MATERIAL_CALLBACK = 8;
    /** Enum representing an object tag for a special, "character", movement.
     */
    public static final int CF_CHARACTER_OBJECT = 16;
    /**
     * Disables the visualization of the object in the visual debugger.
     * @hide
     */
    public static final int CF_DISABLE_VISUALIZE_OBJECT = 32;

    /**
     * Kept only on the Java side. It is null until setName is called and is never passed to the
     * native body.
     */
    private String mName;

    /**
     * Create a RigidBody.
     *
     * @param addr
     *            Native address to the native object.
     */
    protected RigidBody(long addr) {
        // Wraps an existing native body. Nothing is allocated here.
        super(addr);
    }

    /**
     * Constructor. Allocate a rigid body but does not initialize it.
     *
     * @see #RigidBody(long)
     */
    public RigidBody() {
        // The native body is allocated but has no shape, mass or node until createRigidBody runs.
        // That method is protected, so only this package or a subclass can finish the setup.
        this(alloc());
    }

    /** Gets the optional name of the object. */
    @Override
    public String getName() {
        return mName;
    }

    /** Sets an optional human-readable name to identify the this rigid body. */
    @Override
    public void setName(String name) {
        mName = name;
    }

    /** Formatted description of the contents of the rigid body */
    @Override
    public String toString() {
        // Every value here comes from a native getter, so the string shows the live state at call
        // time.
        final int t = getType();

        final String stype;
        // Any type value other than kinematic or static, including unknown ones, is printed as
        // Dynamic.
        if (t == TYPE_KINEMATIC) {
            stype = "Kinematic";
        } else if (t == TYPE_STATIC) {
            stype = "Static";
        } else {
            stype = "Dynamic";
        }

        // String concatenation prints a null shape or node as "null".
        return "Type: " + stype +
               "\nMass: " + getMass() +
               "\nShape:" + getShape() +
               "\nNode: " + getNode();
    }

    /** Allocate a new rigid body on the native side */
    private static native long alloc();

    /**
     * Applies a force to the rigid body.
     *
     * @param force
     *            The force in world coordinates.
     * @param relPos
     *            The position in relative coordinates.
     */
    public native void applyForce(Vector3 force, Vector3 relPos);
    /**
     * Applies an impulse on the rigid body in world coordinates.
     *
     * @param impulse
     *            The impulse in world coordinates.
     * @param relPos
     *            The impulse position in relative coordinates.
     */
    public native void applyImpulse(Vector3 impulse, Vector3 relPos);

    /**
     * Applies a torque to the body.
     *
     * @param torque
     *            The torque as a vector.
     */
    public native void applyTorque(Vector3 torque);
    /**
     * Applies a rotational impulse on the rigid body in world coordinate system.
     *
     * @param torque
     *            The rotational impulse in world coordinate system.
     */
    public native void applyTorqueImpulse(Vector3 torque);
    /**
     * Creates the rigid body with a collision shape and an optional weight.
     * <p>
     * The rigid body should not be used until this function is called.
     * @param node The object this rigid body attaches to.
     * @param shape The shape which this rigid body will use.
     * @param mass The mass of the rigid body.
     * @param localInertia The rigid body's local inertia.
     */
    protected native void createRigidBody(SceneNode node, CollisionShape shape,
            float mass, Vector3 localInertia);
    /**
     * Gets the angular damping.
     *
     * @return The angular damping.
     */
    public native float getAngularDamping();
    /**
     * Flags are the CF_ bit values (1, 2, 4, 8, 16, 32) combined with |. Example:
     * CF_KINEMATIC_OBJECT | CF_NO_CONTACT_RESPONSE = 6, the pairing that setFlags asks for.
     */
    public native int getFlags();
    /**
     * Gets the friction.
     * @return The friction.
     */
    public native float getFriction();
    /**
     * Gets the linear damping.
     *
     * @return The linear damping.
     */
    public native float getLinearDamping();
    /**
     * Gets the mass. If the mass is 0 the object will not react to collisions and will not move.
     *
     * @return The mass of the rigid body.
     */
    public native float getMass();
    public native SceneNode getNode();
    /**
     * Fills the caller's vector instead of returning a new one.
     */
    public native void getPosition(Vector3 position);
    /**
     * Gets the rigid body's restitution.
     *
     * @return The restitution factor.
     */
    public native float getRestitution();
    public native CollisionShape getShape();
    /**
     * Compared with the TYPE_ constants in toString. TYPE_STATIC and CF_STATIC_OBJECT are both 1,
     * but one belongs to getType and the other to getFlags, so they must not be mixed.
     */
    public native int getType();
    /**
     *
     * @return True if the object is active in the physics world.
     * @see #activate(boolean)
     */
    public native boolean isActive();
    /**
     * Resets and stops the rigid body.
     * <p>
     * This method can be used, for example if a jumping character starts falling unintentionally.
     * The linear and angular velocities are reset as well as the total forces.
     */
    public native void reset();
    /**
     * Sets linear and angular damping on the object.
     * @param linearDamping Linear damping value.
     * @param angularDamping Angular damping value.
     */
    public native void setDamping(float linearDamping, float angularDamping);
    /**
     * Sets special object flags, typically used in conjunction with constants like:
     * CF_CHARACTER_OBJECT etc.<br>
     * Note: CF_NO_CONTACT_RESPONSE should be set in conjunction with CF_KINEMATIC_OBJECT.
     * @param flags The object flags.
     */
    public native void setFlags(int flags);
    /**
     * Sets the rigid body's friction.
     *
     * @param friction The friction.
     *
     */
    public native void setFriction(float friction);
    /**
     * Converts a static object to a kinematic, a kinematic to static or a dynamic object to a
     * kinematic object (also called "puppet").
     *
     * Note: A dynamic object cannot be converted to a static object but rather must be removed and
     * then readded as an object with the new flags.
     * @param set True to set it in a kinematic mode, false to set in standard dynamic mode.
     */
    public native void setKinematic(boolean set);
    /**
     * Sets the mass of the object.
     * @param mass The mass of the object.
     */
    public native void setMass(float mass);
    /**
     *
     * @param restitution The restitution factor.
     */
    public native void setRestitution(float restitution);

    /**
     * Activates the object so that it starts to react to collision events.
     * <p>
     * When the physics world is calling doStep, the object is automatically activated and in need
     * of no intervention. The activate method is useful when the intervention is done directly on
     * the Bullet side, e.g. from the callback registered in the dynamics world.
     * <p>
     * @param force
     *            Will force the object to start reacting to physical events if it has been
     *            deactivated by Bullet for optimization reasons.
     */
    public native void activate(boolean force);
}
