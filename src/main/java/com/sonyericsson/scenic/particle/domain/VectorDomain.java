package com.sonyericsson.scenic.particle.domain;

/**
 * Interface class for a domain that the ParticleGenerator provides data for.
 */
public interface VectorDomain {

    /**
     * Generate vectors within the domain.
     * @param data The array to store the generated vectors in
     * @param len The number of components in the vectors
     * @param offset Offset into the array data
     * @param count The number of vectors to generate
     */
    void genVectors(float[] data, int offset, int len, int count);

    /**
     * Check if a vector lies within the domain
     * @param data An array containing the vector to test
     * @param offset Offset into data
     * @param len Number of components in the vector
     * @return true if inside
     */
    boolean isInside(float[] data, int offset, int len);

}
