package com.sonyericsson.scenic.particle.emitter;

import com.sonyericsson.scenic.particle.ParticleEmitter;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.particle.domain.VectorDomain;
import com.sonyericsson.scenic.particle.frequency.ParticleFrequency;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Emits a random set of particles in given vector domains.
 */
public class VectorDomainEmitter extends NativeClass implements ParticleEmitter {

    /**
     * Create a new vector domain emitter.
     *
     * @param maxLifeSeconds Particle Max lifetime to use.
     * @param pos Position domain (in object space).
     * @param vel Velocity domain (in object space).
     * @param fq Particle frequency.
     */
    public VectorDomainEmitter(float maxLifeSeconds, VectorDomain pos,
            VectorDomain vel, ParticleFrequency fq) {
        // The native object must be allocated before init, because init is an instance method that
        // works on this handle.
        this(alloc());
        init(maxLifeSeconds, pos, vel, fq);
    }

    /**
     * Construct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected VectorDomainEmitter(long addr) {
        // Does not call init; the handle is expected to refer to native data that is already set
        // up.
        super(addr);
    }

    private static native long alloc();

    /**
     * Passes the domains and frequency to the native side, which runs emission and setup from then
     * on.
     */
    private native void init(float maxLifeSeconds, VectorDomain pos, VectorDomain vel,
            ParticleFrequency fq);

    @Override
    public native boolean emitParticles(float dt, ParticleMesh mesh);

    @Override
    public native void initParticles(ParticleMesh mesh);

}
