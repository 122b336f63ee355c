package com.sonyericsson.scenic.particle;

/**
 * Interface for creating and emitting new particles.
 */
public interface ParticleEmitter {

    /**
     * Initializes the mesh by e.g. ensuring that the attributes position, velocity, acceleration
     * etc. exist. This method will be called once when this emitter is attached to a particle
     * system.
     * @param mesh The {@link ParticleMesh} to initialize.
     */
    void initParticles(ParticleMesh mesh);

    /**
     * Emits particles into the mesh.
     * @param dt The delta time to update with.
     * @param mesh The {@link ParticleMesh} the particles shall be added to using
     * {@link ParticleMesh#addParticle(com.sonyericsson.scenic.math.Vector3)} and
     * {@link ParticleMesh#addParticles(int)}.
     * @return <tt>true</tt> if the emitter should be kept for the next run or <tt>false</tt> if the
     * emitter should be removed from the particle system.
     */
    boolean emitParticles(float dt, ParticleMesh mesh);

}
