/*
 * Lists the animations of a skeleton: read takes a count and that many animation chunk ids, and
 * readDependencies, which needs read to have run first, replaces them with the matching
 * SkeletonAnimationBinary chunks in the same order.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SkeletonAnimationsBinary implements ReadableChunk {

    private int[] mAnimationIds;
    private ArrayList<SkeletonAnimationBinary> mAnimations;

    @Override
    public void read(ChunkHeader header, DataInputStream stream) throws IOException {
        // A negative count is rejected before the id array is allocated; zero gives an empty list.
        int numAnimations = stream.readInt();
        if (numAnimations < 0) {
            throw new IOException("Invalid animation count " + numAnimations);
        }
        mAnimationIds = new int[numAnimations];
        for (int i = 0; i < numAnimations; i++) {
            mAnimationIds[i] = stream.readInt();
        }
    }

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader cfr) {
        mAnimations = new ArrayList<SkeletonAnimationBinary>();
        SkeletonAnimationBinary skeletonAnimationChunk;
        for (int i = 0; i < mAnimationIds.length; i++) {
            skeletonAnimationChunk = (SkeletonAnimationBinary) cfr.getChunkById(mAnimationIds[i]);
            mAnimations.add(skeletonAnimationChunk);
        }
    }

    /**
     * Counts resolved animations, so it is usable only after readDependencies has run.
     */
    public int getNumAnimations() {
        return mAnimations.size();
    }

    public SkeletonAnimationBinary getAnimation(int index) {
        return mAnimations.get(index);
    }
}
