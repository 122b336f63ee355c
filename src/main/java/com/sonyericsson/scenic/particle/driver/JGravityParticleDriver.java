/*
 * Moves particles under a constant acceleration with one Euler step per frame on the mesh's float
 * arrays. initParticles makes sure a velocity buffer exists. Each updateParticles call adds
 * gravity times dt to every velocity, then moves every position by the updated velocity times dt,
 * and marks both buffers dirty. New or removed particles need no per-particle setup.
 */
package com.sonyericsson.scenic.particle.driver;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeBuffer;

/**
 * Used to apply static gravity to a particle system.
 */
public class JGravityParticleDriver implements ParticleDriver {

    /**
     * Defaults to 9.8 downward along y, but the constructor always overwrites it with the given
     * vector.
     */
    private Vector3 mGravity = new Vector3(0, -9.8f, 0);

    /**
     * Create a new GravityParticleDriver instance.
     * @param gravity The gravity applied to all particles.
     */
    public JGravityParticleDriver(Vector3 gravity) {
        super();
        mGravity.set(gravity);
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#initParticles(com.sonyericsson.scenic.particle.ParticleMesh)
     */
    @Override
    public void initParticles(ParticleMesh mesh) {

        // Adds a buffer only when none exists, so a velocity buffer already on the mesh is left as
        // is.
        if (mesh.getVelocityData() == null) {
            mesh.addVelocityData(new NativeBuffer(NativeBuffer.TYPE_FLOAT_ARRAY), false);
        }

    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#onNewParticles(com.sonyericsson.scenic.particle.ParticleMesh,
     *      int, int)
     */
    @Override
    public void onNewParticles(ParticleMesh mesh, int startIndex, int count) {
        // nothing needed here
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#onRemovedParticles(com.sonyericsson.scenic.particle.ParticleMesh,
     *      int, int)
     */
    @Override
    public void onRemovedParticles(ParticleMesh mesh, int startIndex, int count) {
        // nothing needed here

    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#updateParticles(float,
     *      com.sonyericsson.scenic.particle.ParticleMesh)
     */
    @Override
    public boolean updateParticles(float dt, ParticleMesh mesh) {

        NativeBuffer nbpos = mesh.getPositionData();
        NativeBuffer nbvel = mesh.getVelocityData();

        float [] vel = nbvel.getFloatArray();
        float [] pos = nbpos.getFloatArray();

        int part;
        // Both arrays are read as three floats per particle, so each must hold at least 3 *
        // numParticles values.
        int numParticles = mesh.getNumParticles();
        // v' = v + g*dt
        for (part = 0; part < numParticles; part++) {

            // apply gravity
            vel[part * 3] += mGravity.x * dt;
            vel[part * 3 + 1] += mGravity.y * dt;
            vel[part * 3 + 2] += mGravity.z * dt;

        }

        // p' = p + v*dt
        for (part = 0; part < numParticles; part++) {

            // Uses the velocity already updated this step (semi-implicit Euler). For example, with
            // g.y = -9.8, dt = 0.1 and v.y = 0, v.y becomes -0.98 and y drops by 0.098.
            pos[part * 3] += vel[part * 3] * dt;
            pos[part * 3 + 1] += vel[part * 3 + 1] * dt;
            pos[part * 3 + 2] += vel[part * 3 + 2] * dt;

        }

        mesh.setPositionDataDirty();
        mesh.setVelocityDataDirty();

        return true;
    }
}
