/*
 * Walks the mesh's time-left buffer and removes particles whose remaining time is below zero; a
 * mesh without that buffer is left unchanged.
 */
package com.sonyericsson.scenic.particle.sink;

import com.sonyericsson.scenic.particle.ParticleMesh;
import com.sonyericsson.scenic.particle.ParticleSink;
import com.sonyericsson.scenic.util.NativeBuffer;

/**
 * Implementation of TimeSink for living but older particles.
 * TODO: replace this Java version with native implementation.
 */
public class JTimeSink implements ParticleSink {

    @Override
    public boolean sinkParticles(ParticleMesh mesh) {

        NativeBuffer time = mesh.getTimeLeftData();
        if (time != null) {
            float[] tarr = time.getFloatArray();
            int npart = mesh.getNumParticles();

            int count = 0;
            for (int i = 0; i < npart; i++) {
                if (tarr[i] < 0f) {
                    count++;
                    mesh.removeParticle(i);
                    // After a removal, index i is checked again and the bound shrinks by one, so
                    // the loop stays within the reduced particle count.
                    i--;
                    npart--;
                }
            }

        }

        return true;
    }

}
