package com.sonyericsson.scenic.particle.emitter;

import com.sonyericsson.scenic.particle.ParticleEmitter;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Java base for particle emitter component.
 * By overriding and interpret the mesh methods, emitters can be created in Java.
 */
class JavaParticleEmitter extends NativeClass implements ParticleEmitter {

    /**
     * Contruct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected JavaParticleEmitter(long addr) {
        // Wraps an existing native handle without allocating a new one.
        super(addr);
    }

    /**
     * Construct a ParticleEmitter.
     */
    public JavaParticleEmitter() {
        // Allocates the native object first, so the handle exists before any native method is
        // called.
        this(alloc());
    }

    private static native long alloc();

    /**
     * Both emitter methods run in native code against the wrapped handle.
     */
    @Override
    public native boolean emitParticles(float dt, ParticleMesh mesh);

    @Override
    public native void initParticles(ParticleMesh mesh);

}
