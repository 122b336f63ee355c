package com.sonyericsson.scenic.particle.frequency;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * Used as particle frequency object for emission. A constant number of particles.
 */
@SuppressWarnings("static-method")
public class ConstParticleFrequency extends NativeClass implements ParticleFrequency {

    /**
     * Create a new constant particle frequency provider.
     *
     * @param partPerMs Number of particles per millisecond.
     */
    public ConstParticleFrequency(float partPerMs) {
        // Allocation comes before init, so the native side has an object to store the rate in.
        this(alloc());
        init(partPerMs);
    }

    /**
     * Construct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected ConstParticleFrequency(long addr) {
        // Wraps existing native data; the rate is not set here.
        super(addr);
    }

    private static native long alloc();

    private native void init(float partPerMs);

    /**
     * dt is in seconds, as ParticleFrequency states, while the rate given to init is per
     * millisecond.
     */
    @Override
    public native int getNumParticles(float dt);

}
