package com.sonyericsson.scenic.particle.emitter;

import com.sonyericsson.scenic.particle.ParticleEmitter;
import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.particle.domain.VectorDomain;
import com.sonyericsson.scenic.particle.frequency.ParticleFrequency;
import com.sonyericsson.scenic.util.NativeBuffer;

/**
 * Emits a random set of particles in given vector domains.
 * TODO: replace this Java version with native implementation.
 */
public class JVectorDomainEmitter implements ParticleEmitter {

    private VectorDomain mPosDomain;
    private VectorDomain mVelDomain;
    private ParticleFrequency mFrequency;
    private float mMaxLifeSeconds;

    /**
     * Create a new vector domain emitter.
     *
     * @param maxLifeSeconds Particle Max lifetime to use.
     * @param pos Position domain (in object space).
     * @param vel Velocity domain (in object space).
     * @param fq Particle frequency.
     */
    public JVectorDomainEmitter(float maxLifeSeconds, VectorDomain pos, VectorDomain vel,
            ParticleFrequency fq) {
        mPosDomain = pos;
        mVelDomain = vel;
        mFrequency = fq;
        mMaxLifeSeconds = maxLifeSeconds;
    }

    /**
     * Always returns true, even when the frequency yields zero particles this frame.
     */
    @Override
    public boolean emitParticles(float dt, ParticleMesh mesh) {

        // n may be 0; the writes below then touch nothing.
        int n = mFrequency.getNumParticles(dt);
        // idx is used as the slot of the first of the n new particles, both in the 3-float
        // position array and in the 1-float time array.
        int idx = mesh.addParticles(n);

        float[] pos = mesh.getPositionData().getFloatArray();
        // Positions are packed 3 floats per particle, so idx 5 with n 2 fills floats 15 to 20.
        mPosDomain.genVectors(pos, idx * 3, 3, n);

        // Velocities are written only when a velocity domain was given and the mesh has a velocity
        // buffer; initParticles adds that buffer only in the same case.
        if (mVelDomain != null) {
            NativeBuffer nb = mesh.getVelocityData();
            if (nb != null) {
                float[] vel = mesh.getVelocityData().getFloatArray();
                if (vel != null) {
                    mVelDomain.genVectors(vel, idx * 3, 3, n);
                }
            }
        }

        // Each new particle starts with the full lifetime; JTimeSink removes a particle once its
        // time left drops below zero.
        NativeBuffer timeBuf = mesh.getTimeLeftData();
        if (timeBuf != null) {
            float[] time = timeBuf.getFloatArray();
            for (int i = 0; i < n; i++) {
                time[idx + i] = mMaxLifeSeconds;
            }
        }

        return true;
    }

    @Override
    public void initParticles(ParticleMesh mesh) {
        // The velocity buffer is created only when there is a velocity domain to fill it.
        if (mVelDomain != null) {
            mesh.addVelocityData(new NativeBuffer(NativeBuffer.TYPE_FLOAT_ARRAY), false);
        }
        mesh.addTimeLeftData(false);
    }

}
