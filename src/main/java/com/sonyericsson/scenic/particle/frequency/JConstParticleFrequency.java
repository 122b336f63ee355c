package com.sonyericsson.scenic.particle.frequency;

/**
 * Used as particle frequency object for emission. A constant number of particles.
 * TODO: replace this Java version with native implementation.
 */
@SuppressWarnings("static-method")
public class JConstParticleFrequency implements ParticleFrequency {

    private float mT;
    private float mPpms;

    /**
     * Create a new constant particle frequency provider.
     *
     * @param partPerMs Number of particles per millisecond.
     */
    public JConstParticleFrequency(float partPerMs) {
        mPpms = partPerMs;
    }

    @Override
    public int getNumParticles(float dt) {
        // Seconds are turned into milliseconds because the rate is per millisecond.
        mT += dt * 1000f * mPpms;
        float newPart = mT;
        // Rounds down so only whole particles are returned; 16 ms at 0.1 per ms gives 1.6, so 1.
        float newPartInt = (float)Math.floor(newPart);
        int r = (int)newPartInt;
        mT = newPart - r;
        return r;
    }

}
