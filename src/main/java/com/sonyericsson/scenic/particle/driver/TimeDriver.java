package com.sonyericsson.scenic.particle.driver;

import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Special driver that subtracts the frame's time from all "time to live" values.
 */
public class TimeDriver extends NativeClass implements ParticleDriver {

    /**
     * Create a new TimeDriver instance.
     */
    public TimeDriver() {
        // Allocates the native driver; all time-left handling for this class happens natively.
        super(alloc());
    }

    /**
     * Wraps an existing native address without allocating.
     */
    protected TimeDriver(long addr) {
        super(addr);
    }

    private static native long alloc();

    /**
     * All four callbacks run natively on the object at the wrapped address.
     */
    @Override
    public native void initParticles(ParticleMesh particles);

    @Override
    public native boolean updateParticles(float dt, ParticleMesh particles);

    @Override
    public native void onNewParticles(ParticleMesh particles, int startIndex, int count);

    @Override
    public native void onRemovedParticles(ParticleMesh particles, int startIndex, int count);

}
