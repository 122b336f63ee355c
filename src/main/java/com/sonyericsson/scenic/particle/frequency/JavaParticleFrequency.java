package com.sonyericsson.scenic.particle.frequency;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * Java base for particle emission frequency component.
 * By overriding and interpret the getNumParticles() methods, the number of particle created next
 * frame can be controlled in Java.
 */
@SuppressWarnings("static-method")
public class JavaParticleFrequency extends NativeClass implements ParticleFrequency {

    /**
     * Create a new JavaParticleFrequency component.
     *
     * @param addr Native handle.
     */
    protected JavaParticleFrequency(long addr) {
        // Wraps an existing native handle without allocating.
        super(addr);
    }

    /**
     * Construct a JavaParticleFrequency.
     */
    public JavaParticleFrequency() {
        // Allocates a native object and wraps its handle.
        this(alloc());
    }

    private static native long alloc();

    /**
     * The count is computed in native code; dt is in seconds.
     */
    @Override
    public native int getNumParticles(float dt);

}
