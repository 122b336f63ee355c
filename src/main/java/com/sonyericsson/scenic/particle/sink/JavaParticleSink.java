package com.sonyericsson.scenic.particle.sink;

import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.particle.ParticleSink;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Java base for particle sink component.
 * By overriding and interpret the mesh methods, sinks can be written in Java.
 */
class JavaParticleSink extends NativeClass implements ParticleSink {

    /**
     * Create a new JavaParticleSink component.
     *
     * @param addr Native handle.
     */
    protected JavaParticleSink(long addr) {
        // Wraps an existing native handle without allocating.
        super(addr);
    }

    /**
     * Construct a JavaParticleSink.
     */
    public JavaParticleSink() {
        // Allocates a native object and wraps its handle.
        this(alloc());
    }

    private static native long alloc();

    /**
     * The sink work runs in native code against the wrapped handle.
     */
    @Override
    public native boolean sinkParticles(ParticleMesh mesh);

}
