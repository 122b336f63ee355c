package com.sonyericsson.scenic.particle.driver;

import com.sonyericsson.scenic.particle.ParticleDriver;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.util.NativeBuffer;

/**
 * Java implementation of a special driver that subtracts the frame's time from
 * all "time to live" values.
 */
public class JTimeDriver implements ParticleDriver {

    /**
     * Create a new TimeDriver instance.
     */
    public JTimeDriver() {
        super();
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#initParticles(com.sonyericsson.scenic.particle.ParticleMesh)
     */
    @Override
    public void initParticles(ParticleMesh particles) {
        // Adds an empty time-left buffer only when none exists, so existing values are kept.
        if (particles.getTimeLeftData() == null) {
            particles
                    .addTimeLeftData(new NativeBuffer(NativeBuffer.TYPE_FLOAT_ARRAY), false);
        }
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#updateParticles(float,
     *      com.sonyericsson.scenic.particle.ParticleMesh)
     */
    @Override
    public boolean updateParticles(float dt, ParticleMesh particles) {
        NativeBuffer nb = particles.getTimeLeftData();
        // A missing buffer or array is skipped without error, and nothing is marked dirty.
        if (nb != null) {
            float[] data = nb.getFloatArray();
            if (data != null) {

                int npart = particles.getNumParticles();
                int i;
                for (i = 0; i < npart; i++) {
                    // Values can drop to zero or below; this driver does not remove particles. For
                    // example, 0.5 left with dt 0.016 gives 0.484.
                    data[i] -= dt;
                }
                // Marked dirty only when values were actually changed.
                particles.setTimeLeftDataDirty();
            }
        }
        // Returns true even when no buffer was updated.
        return true;
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#onNewParticles(com.sonyericsson.scenic.particle.ParticleMesh,
     *      int, int)
     */
    @Override
    public void onNewParticles(ParticleMesh particles, int startIndex, int count) {
        // nothing needed here
    }

    /**
     * @see com.sonyericsson.scenic.particle.ParticleDriver#onRemovedParticles(com.sonyericsson.scenic.particle.ParticleMesh,
     *      int, int)
     */
    @Override
    public void onRemovedParticles(ParticleMesh particles, int startIndex, int count) {
        // nothing needed here
    }
}
