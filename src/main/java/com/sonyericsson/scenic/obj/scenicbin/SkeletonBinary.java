package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents the content of NAME_SKELETON chunks. Instances are created from within a
 * ChunkFileReader.
 *
 * This class is a temporary class for storing the data that has been loaded from file. The only
 * data that should be used by the application-code are the names of the bones, the transformations
 * of the bones and the animations.
 */
public class SkeletonBinary implements ReadableChunk {
    /**
     * Floats per bone in mLocRotScale. Translation x,y,z sit at offsets 0-2, the rotation
     * quaternion x,y,z,w at 3-6 and scale x,y,z at 7-9. Bone 2 therefore starts at index 20, and
     * its scale is at 27-29.
     */
    private static final int LOCROTSCALE_FSTRIDE = 10;

    /**
     * Parallel arrays indexed by bone number, all sized from the count read in readData. A bone
     * index must be below getNumBones().
     */
    private int[] mParentIndex;
    private String[] mNames;
    private float[] mLocRotScale;
    private boolean[] mHasScale;

    private SkeletonAnimationsBinary mAnimations;
    private int mAnimationsId = -1;
    private int mAnimationLinksId = -1;

    @Override
    public void read(final ChunkHeader header, final DataInputStream in) throws IOException {
        // Stream order matters here: the bone block comes first, then the two chunk ids.
        readData(in);
        mAnimationsId = in.readInt();
        mAnimationLinksId = in.readInt();
    }

    /**
     * @return the number of bones in the skeleton
     */
    public int getNumBones() {
        return mParentIndex.length;
    }

    /**
     * @return the index of the parent bone
     */
    public int getParentIndex(int bone) {
        return mParentIndex[bone];
    }

    /**
     * @return the name of the specified bone
     */
    public String getName(int bone) {
        return mNames[bone];
    }

    /**
     * @return true if there is a translation in the specified bones transform
     */
    public boolean hasTranslate(int bone) {
        float x = mLocRotScale[bone * LOCROTSCALE_FSTRIDE];
        float y = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 1];
        float z = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 2];
        // Exact zero comparison, so any nonzero component counts as a translation, however small.
        return x != 0.0f || y != 0.0f || z != 0.0f;
    }

    /**
     * @return true if there is a rotation in the specified bones transform
     */
    public boolean hasRotate(int bone) {
        float x = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 3];
        float y = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 4];
        float z = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 5];
        float w = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 6];
        // (0,0,0,1) is the identity quaternion. Any other stored value counts as a rotation.
        return x != 0.0f || y != 0.0f || z != 0.0f || w != 1.0f;
    }

    /**
     * @return true if this bone uses scaling
     */
    public boolean hasScale(int bone) {
        // Comes from the per-bone flag byte in the file, not from the stored scale values. It can
        // therefore be false even when the scale is not (1,1,1).
        return mHasScale[bone];
    }

    /**
     * Get the translation component of the bone specified by the bone parameter.
     *
     * @param bone The number of the bone to get the translation for
     * @param translation The vector to write the translation to
     */
    public void getTranslate(int bone, Vector3 translation) {
        translation.x = mLocRotScale[bone * LOCROTSCALE_FSTRIDE];
        translation.y = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 1];
        translation.z = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 2];
    }

    /**
     * Get the rotation component of the bone specified by the bone parameter.
     *
     * @param bone The number of the bone to get the rotation for
     * @param rotation The quat to write the rotation to
     */
    public void getRotate(int bone, Quat rotation) {
        rotation.mX = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 3];
        rotation.mY = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 4];
        rotation.mZ = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 5];
        rotation.mW = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 6];
    }

    /**
     * Get the scale component of the bone specified by the bone parameter.
     *
     * @param bone The number of the bone to get the scale for
     * @param scale The vector to write the scale to
     */
    public void getScale(int bone, Vector3 scale) {
        scale.x = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 7];
        scale.y = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 8];
        scale.z = mLocRotScale[bone * LOCROTSCALE_FSTRIDE + 9];
    }

    /**
     * @return The animations object for this skeleton
     */
    public SkeletonAnimationsBinary getAnimations() {
        return mAnimations;
    }

    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        // Resolved only after every chunk has been read, so getAnimations() returns null until
        // then.
        mAnimations = (SkeletonAnimationsBinary) reader.getChunkById(mAnimationsId);
    }

    /**
     * Reads data chunk for the SkeletonData object.
     *
     * @param in Input stream to read from
     * @throws IOException if reading from the stream fails
     */
    private void readData(final DataInputStream in) throws IOException {
        int numBones = in.readInt();
        // The upper bound keeps numBones * LOCROTSCALE_FSTRIDE from overflowing int when
        // mLocRotScale is allocated.
        if (numBones < 0 || numBones > Integer.MAX_VALUE / LOCROTSCALE_FSTRIDE) {
            throw new IOException("Invalid number of bones: " + numBones);
        }

        mHasScale = new boolean[numBones];

        mNames = new String[numBones];
        for (int i = 0; i < numBones; i++) {
            // Each name is an unsigned 16-bit byte length followed by that many UTF-8 bytes, so at
            // most 65535 bytes. The scale flag byte follows directly, and nonzero means true.
            byte[] bb = new byte[in.readUnsignedShort()];
            in.readFully(bb);
            mNames[i] = new String(bb, "UTF-8");
            mHasScale[i] = in.readByte() != 0;
        }

        // Parent indices follow all the names, one int per bone.
        mParentIndex = new int[numBones];
        for (int i = 0; i < numBones; i++) {
            mParentIndex[i] = in.readInt();
        }

        // Ten floats per bone, read in bone order. For example, 3 bones give 30 floats.
        mLocRotScale = new float[numBones * LOCROTSCALE_FSTRIDE];
        for (int i = 0; i < mLocRotScale.length; i++) {
            mLocRotScale[i] = in.readFloat();
        }
    }
}
