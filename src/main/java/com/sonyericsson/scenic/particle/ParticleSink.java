package com.sonyericsson.scenic.particle;

/**
 * Interface for checking particle attributes and removing e.g. outside particles.
 */
public interface ParticleSink {

    /**
     * Checks the particles and their attributes. This sink is responsible for removing
     * particles from the mesh.
     * @param mesh The mesh to which the particles belong.
     * @return <tt>true</tt> if the sink should be kept for the next run or <tt>false</tt> if it
     * should be removed from the particle system.
     */
    boolean sinkParticles(ParticleMesh mesh);

}
