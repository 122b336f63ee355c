package com.sonyericsson.scenic.particle.sink;

import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.particle.ParticleSink;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Implementation of TimeSink for living but older particles.
 */
public class TimeSink extends NativeClass implements ParticleSink {

    /**
     * Construct a new TimeSink.
     */
    public TimeSink() {
        // Allocates the native sink; it needs no further setup.
        this(alloc());
    }
    /**
     * Construct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected TimeSink(long addr) {
        // Wraps existing native data without allocating.
        super(addr);
    }

    private static native long alloc();

    /**
     * Removal runs natively, so JTimeSink's loop does not run here.
     */
    @Override
    public native boolean sinkParticles(ParticleMesh mesh);

}
