/*
 * Holds one skeleton animation chunk: its length in seconds, its name and the tracks it contains.
 * read stores track chunk ids, and readDependencies, which needs read to have run first, turns
 * them into track objects through the chunk file reader.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A class representing a skeleton animation.
 */
public class SkeletonAnimationBinary implements ReadableChunk {
    private int[] mTrackIds;
    private float mLength;
    private String mName;
    private SkeletonTrackBinary[] mTracks;

    @Override
    public void read(ChunkHeader header, DataInputStream stream) throws IOException {
        // Layout: float length, signed 16-bit name length, that many UTF-8 bytes, 32-bit track
        // count, then one 32-bit chunk id per track.
        mLength = stream.readFloat();
        int nameLength = stream.readShort();
        // readShort is signed, so a stored length above 32767 comes back negative and is rejected
        // here.
        if (nameLength < 0) {
            throw new IOException("Invalid animation name length " + nameLength);
        }
        byte[] buffer = new byte[nameLength];
        stream.readFully(buffer);
        mName = new String(buffer, "UTF-8");
        int numTracks = stream.readInt();
        if (numTracks < 0) {
            throw new IOException("Invalid track count " + numTracks);
        }
        mTrackIds = new int[numTracks];
        for (int i = 0; i < numTracks; i++) {
            mTrackIds[i] = stream.readInt();
        }
    }

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader cfr) {
        // Ids are looked up in read order, so track j matches the j-th id in the chunk.
        mTracks = new SkeletonTrackBinary[mTrackIds.length];
        for (int i = 0; i < mTrackIds.length; i++) {
            mTracks[i] = (SkeletonTrackBinary) cfr.getChunkById(mTrackIds[i]);
        }
    }

    public String getName() {
        return mName;
    }

    public float getLengthSeconds() {
        return mLength;
    }

    public int getNumTracks() {
        return mTracks.length;
    }

    public SkeletonTrackBinary getTrack(int index) {
        return mTracks[index];
    }
}
