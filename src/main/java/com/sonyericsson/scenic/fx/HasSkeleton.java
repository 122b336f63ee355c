package com.sonyericsson.scenic.fx;

/**
 * Interface for indicating that a class
 * is capable of holding data about a
 * skeleton for geometry skinning.
 */
public interface HasSkeleton {

    /**
     * Get the skeleton.
     *
     * @return The skeleton, or null if no skeleton is set.
     */
    Skeleton getSkeleton();

    /**
     * Get the number of bones that
     * influence each vertex.
     *
     * @return The number or bones that influence each vertex.
     */
    int getNumWeightsPerVertex();
}
