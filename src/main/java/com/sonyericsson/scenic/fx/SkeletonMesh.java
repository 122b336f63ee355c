package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.geometry.Mesh;

/**
 * This class is used to hold skinning related things such as skeleton and weight vector per vertex.
 */
public class SkeletonMesh extends Mesh implements HasSkeleton {
    /**
     * May stay null; SkinningEffect then skips the bone upload, and toString reports no skeleton.
     */
    private Skeleton mSkeleton;
    /**
     * Zero until it is set; SkinningEffect passes it to the shader as a float.
     */
    private int mWeightPerVertex;

    /**
     * Set the skeleton associated with this mesh.
     * 
     * @param skeleton the skeleton.
     */
    public void setSkeleton(Skeleton skeleton) {
        mSkeleton = skeleton;
    }

    /**
     * The number of weights used to skin a vertex.
     * 
     * @param num number of weights.
     */
    public void setNumWeightsPerVertex(int num) {
        mWeightPerVertex = num;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.scenic.fx.HasSkeleton#getNumWeightsPerVertex()
     */
    public int getNumWeightsPerVertex() {
        return mWeightPerVertex;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.scenic.fx.HasSkeleton#getSkeleton()
     */
    public Skeleton getSkeleton() {
        return mSkeleton;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\nHas Skeleton: ").append(getSkeleton() != null ? "Yes" : "No");
        sb.append("\nWeights Per Vertex: ").append(getNumWeightsPerVertex()).append("\n");
        return sb.toString();
    }
}
