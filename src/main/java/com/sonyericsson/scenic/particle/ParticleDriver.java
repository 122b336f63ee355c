package com.sonyericsson.scenic.particle;

/**
 * Interface for changing particles' attributes such as position.
 */
public interface ParticleDriver {

    /**
     * Initializes the mesh by e.g. ensuring that the attributes position, velocity, acceleration
     * etc. exist. This method will be called once when this driver is attached to a particle
     * system.
     * @param mesh The {@link ParticleMesh} to initialize.
     */
    void initParticles(ParticleMesh mesh);

    /**
     * Updates the attributes of the particles.
     * @param dt The delta time to update with.
     * @param mesh The {@link ParticleMesh} to operate upon.
     * @return <tt>true</tt> if the driver should be kept for the next run or <tt>false</tt> if the
     *         driver should be removed from the {@link ParticleSystem}.
     */
    boolean updateParticles(float dt, ParticleMesh mesh);

    /**
     * Notification about newly initialized particles. This callback is called only when particles
     * have been added.
     * @param mesh The {@link ParticleMesh} the particles belongs to.
     * @param start The index of the first new particle in the mesh.
     * @param numParticles The number of particles that were added to the mesh.
     */
    void onNewParticles(ParticleMesh mesh, int start, int numParticles);

    /**
     * Notification about removed particles. This callback is called only when particles have been
     * removed by a {@link ParticleSink}.
     * @param mesh The {@link ParticleMesh} the particles belonged to.
     * @param start The number of particles left in the mesh after the removal.
     * @param numParticles The number of particles that were removed from the mesh.
     */
    void onRemovedParticles(ParticleMesh mesh, int start, int numParticles);
}
