package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents the content of NAME_SKELETON_TRACK chunks. Instances are created from
 * within a ChunkFileReader.
 *
 * This class is a temporary class for storing the data that has been loaded from file and is not
 * intended for any use in the application-code.
 */
public class SkeletonTrackBinary implements ReadableChunk {

    /**
     * Bits of each keyframe's flags word. Each set bit means its values follow in the stream, in
     * the order translation (3 floats), rotation (4), scale (3). For example, flags 5 means
     * translation and scale: 6 floats after the time, 32 bytes for the whole keyframe.
     */
    private static final int FLAG_POS = 1;
    private static final int FLAG_ROT = 2;
    private static final int FLAG_SCALE = 4;

    private String mBone;
    private int mNumKeyFrames;
    /**
     * All four arrays have mNumKeyFrames entries. A component whose flag was clear stays null,
     * which SkeletonKeyframeAnimation treats as no change for that keyframe.
     */
    private Vector3[] mKeyFrameTranslation;
    private Quat[] mKeyFrameRotation;
    private Vector3[] mKeyFrameScale;
    private float[] mKeyFrameTime;

    /**
     * @return The number of key frames in this track
     */
    public int getNumKeyFrames() {
        return mNumKeyFrames;
    }

    /**
     * Get the translation for the specified key frame.
     *
     * @param keyFrame The index of the key frame to get translation for.
     * @return Translation vector, or null if the key frame has no translation.
     */
    public Vector3 getTranslation(int keyFrame) {
        return mKeyFrameTranslation[keyFrame];
    }

    /**
     * Get the rotation for the specified key frame.
     *
     * @param keyFrame The index of the key frame to get rotation for.
     * @return Rotation quaternion, or null if the key frame has no rotation.
     */
    public Quat getRotation(int keyFrame) {
        return mKeyFrameRotation[keyFrame];
    }

    /**
     * Get the scale for the specified key frame.
     *
     * @param keyFrame The index of the key frame to get scale for.
     * @return Scale vector, or null if the key frame has no scale.
     */
    public Vector3 getScale(int keyFrame) {
        return mKeyFrameScale[keyFrame];
    }

    /**
     * @return Scale vectors for all key frames.
     */
    public Vector3[] getScale() {
        // Returns the internal array, not a copy.
        return mKeyFrameScale;
    }

    /**
     * @return Translation vectors for all key frames.
     */
    public Vector3[] getTranslation() {
        return mKeyFrameTranslation;
    }

    /**
     * @return Rotation quaternions for all key frames.
     */
    public Quat[] getRotation() {
        return mKeyFrameRotation;
    }

    /**
     * @return Time for all key frames.
     */
    public float[] getTime() {
        return mKeyFrameTime;
    }

    /**
     * @return The name of the bone that this track is for.
     */
    public String getBoneName() {
        return mBone;
    }

    @Override
    public void read(ChunkHeader header, DataInputStream stream) throws IOException {
        // The bone name is an unsigned 16-bit length, then that many UTF-8 bytes.
        byte[] boneBytes = new byte[stream.readUnsignedShort()];
        stream.readFully(boneBytes);
        mBone = new String(boneBytes, "UTF-8");

        mNumKeyFrames = stream.readInt();
        // Negative counts are rejected before being used as array sizes. Zero keyframes gives
        // empty arrays.
        if (mNumKeyFrames < 0) {
            throw new IOException("Invalid number of key frames: " + mNumKeyFrames);
        }

        mKeyFrameTranslation = new Vector3[mNumKeyFrames];
        mKeyFrameRotation = new Quat[mNumKeyFrames];
        mKeyFrameScale = new Vector3[mNumKeyFrames];
        mKeyFrameTime = new float[mNumKeyFrames];

        for (int i = 0; i < mNumKeyFrames; i++) {
            // Every keyframe starts with its flags word and then its time, whatever the flags say.
            int flags = stream.readInt();
            mKeyFrameTime[i] = stream.readFloat();

            // These three blocks must be read in file order. Any other order misaligns every later
            // keyframe.
            if ((flags & FLAG_POS) != 0) {
                float x = stream.readFloat();
                float y = stream.readFloat();
                float z = stream.readFloat();
                mKeyFrameTranslation[i] = new Vector3(x, y, z);
            }

            if ((flags & FLAG_ROT) != 0) {
                float x = stream.readFloat();
                float y = stream.readFloat();
                float z = stream.readFloat();
                float w = stream.readFloat();
                mKeyFrameRotation[i] = new Quat(x, y, z, w);
            }

            if ((flags & FLAG_SCALE) != 0) {
                float x = stream.readFloat();
                float y = stream.readFloat();
                float z = stream.readFloat();
                mKeyFrameScale[i] = new Vector3(x, y, z);
            }
        }
    }

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader reader) {
    }
}
