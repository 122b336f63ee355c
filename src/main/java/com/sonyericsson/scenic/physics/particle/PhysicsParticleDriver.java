package com.sonyericsson.scenic.physics.particle;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.physics.CollisionShape;
import com.sonyericsson.scenic.physics.SoftRigidDynamicsWorld;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * A PhysicsParticleDriver can control a ParticleMesh.
 */
public class PhysicsParticleDriver extends NativeClass implements ParticleDriver {

    /**
     * Construct a driver without a specified world.
     */
    public PhysicsParticleDriver() {
        // The address from alloc() is handed to NativeClass first, and only then does init() run
        // on the new instance.
        super(alloc());
        init();
    }

    /**
     * Construct a driver that will act within the world specified.
     * @param world The world the driver should act in.
     */
    public PhysicsParticleDriver(SoftRigidDynamicsWorld world) {
        super(alloc());
        init(world);
    }

    /**
     * Wraps an address that already exists; unlike the public constructors, this one never calls
     * init.
     */
    protected PhysicsParticleDriver(long address) {
        super(address);
    }

    /**
     * Set the shape of the physics particles.
     * @param shape The shape of the particles.
     */
    public native void setShape(CollisionShape shape);

    /**
     * Set the mass of the physics particles.
     * @param mass The mass of the particles.
     */
    public native void setMass(float mass);

    /**
     * Set the inertia of the physics particles.
     * @param inertia The inertia of the particles.
     */
    public native void setInertia(Vector3 inertia);

    @Override
    public native void initParticles(ParticleMesh mesh);

    @Override
    public native boolean updateParticles(float deltaTime, ParticleMesh mesh);

    @Override
    public native void onNewParticles(ParticleMesh mesh, int startIndex, int numParticles);

    @Override
    public native void onRemovedParticles(ParticleMesh mesh, int startIndex, int numParticles);

    private native void init();

    private native void init(SoftRigidDynamicsWorld world);

    /**
     * Static because it is called inside super(...), before any instance method can be used.
     */
    private static native long alloc();
}
