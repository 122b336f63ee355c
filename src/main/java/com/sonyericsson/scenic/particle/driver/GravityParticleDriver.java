package com.sonyericsson.scenic.particle.driver;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Used to apply static gravity to a particle system.
 */
public class GravityParticleDriver extends NativeClass implements ParticleDriver {
    /**
     * Create a new GravityParticleDriver instance.
     * @param gravity The gravity applied to all particles.
     */
    public GravityParticleDriver(Vector3 gravity) {
        // Allocates the native driver, then passes it the gravity vector.
        super(alloc());
        init(gravity);
    }

    /**
     * Wraps an existing native address; init is not called here.
     */
    protected GravityParticleDriver(long addr) {
        super(addr);
    }

    private static native long alloc();
    private native void init(Vector3 gravity);

    /**
     * All four driver callbacks run natively on the object at the wrapped address.
     */
    @Override
    public native void initParticles(ParticleMesh particles);
    @Override
    public native void onNewParticles(ParticleMesh particles, int startIndex, int count);
    @Override
    public native void onRemovedParticles(ParticleMesh particles, int startIndex, int count);
    @Override
    public native boolean updateParticles(float dt, ParticleMesh particles);
}
