package com.sonyericsson.scenic.particle.frequency;

/**
 * Interface definition for frequency algorithms.
 */
public interface ParticleFrequency {

    /**
     * Get the number of particles to create during this frame. delta time is used as base.
     *
     * @param dt Delta time in seconds.
     * @return Number of particles this frame.
     */
    int getNumParticles(float dt);

}
