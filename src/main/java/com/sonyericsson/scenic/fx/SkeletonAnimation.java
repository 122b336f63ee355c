package com.sonyericsson.scenic.fx;

/**
 * A skeleton animation that can be used in a preloaded or a procedural animation.
 */
public interface SkeletonAnimation {
    /**
     * Update the skeleton to correspond to the given animation time.
     * 
     * @param skeleton The skeleton.
     * @param time the time used to control the animation. This this time the bones'
     * translation, scale and rotation are updated.
     * @param weight The weight of this animation.
     * @param absolute if false the pose at time == 0.0f indicates the start pose
     */
    public void updateSkeleton(Skeleton skeleton, float time, float weight, boolean absolute);
    /**
     * Skeleton uses this name as the key for its name-to-index lookup.
     */
    public String getName();
    /**
     * Skeleton multiplies the start and end fractions by this value to get seconds.
     */
    public float getDurationSeconds();
}
