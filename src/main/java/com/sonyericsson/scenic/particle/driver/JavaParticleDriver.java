/*
 * Exposes a ParticleDriver whose particle setup, per-frame update and add/remove callbacks all run
 * in native code, behind a handle held by NativeClass.
 */
package com.sonyericsson.scenic.particle.driver;

import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Base class for Java implementations of ParticleDriver.
 */
class JavaParticleDriver extends NativeClass implements ParticleDriver {

    /**
     * Wraps an existing native object at addr instead of allocating one; this constructor is for
     * subclasses.
     */
    protected JavaParticleDriver(long addr) {
        super(addr);
    }

    public JavaParticleDriver() {
        super(alloc());
    }

    private static native long alloc();

    @Override
    public native void initParticles(ParticleMesh particles);

    @Override
    public native boolean updateParticles(float dt, ParticleMesh particles);

    @Override
    public native void onNewParticles(ParticleMesh particles, int startIndex, int count);

    @Override
    public native void onRemovedParticles(ParticleMesh particles, int startIndex, int count);

}
