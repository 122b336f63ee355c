package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.animation.Animation;
import com.sonyericsson.scenic.animation.KeyframeTransformationPath;
import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;

/**
 * The ScenicxAnimationData class is a concrete implementation of the ScenicxAnimationDefinition interface
 */
public class ScenicxAnimationData implements ScenicxAnimationDefinition {

    /*
     * Used to identify the LocRotScale animation type.
     */
    public static String TYPE_LOCROTSCALE = "LocRotScale";

    /**
     * Used as the frame rate when setFps is never called.
     */
    private float mFps = 24.0f;
    private String mType;

    private String mName;

    private Quat[] mRotation;
    private Vector3[] mTranslation;
    private Vector3[] mScale;
    /**
     * mKeyFrames sizes the keyframe arrays, while mFrameStart and mFrameEnd give the frame range
     * that createAnimationInstance turns into a frame count.
     */
    private int mKeyFrames, mFrameStart, mFrameEnd;

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Set the name of the animation
     * @param name The name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Set total number of keyframes in the animation
     * @param numKeyframes The number of keyframes
     */
    public void setNumKeyframes(int numKeyframes) {
        mKeyFrames = numKeyframes;
    }

    /**
     * Set rotation for a keyframe.
     * @param keyframe The keyframe number.
     * @param quat A quaternion that will be used for the rotation
     */
    public void setRotate(int keyframe, Quat quat) {
        // The array is sized once, on the first call, so setNumKeyframes must run before any
        // keyframe is set; changing the count later does not resize it.
        if (mRotation == null) {
            mRotation = new Quat[mKeyFrames];
        }
        // Stored relative to the first frame: with frame start 10, keyframe 12 goes to index 2.
        // setFrameStart must therefore come before any keyframe setter.
        mRotation[keyframe - mFrameStart] = quat;
    }

    /**
     * Set translation for a keyframe.
     * @param keyframe The keyframe number.
     * @param x The x coordinate of the translation.
     * @param y The y coordinate of the translation.
     * @param z The z coordinate of the translation.
     */
    public void setTranslate(int keyframe, float x, float y, float z) {
        // Same sizing and indexing rule as setRotate.
        if (mTranslation == null) {
            mTranslation = new Vector3[mKeyFrames];
        }
        mTranslation[keyframe - mFrameStart] = new Vector3(x, y, z);
    }

    /**
     * Set scale for a keyframe.
     * @param frame The keyframe number.
     * @param x The x coordinate of the scale.
     * @param y The y coordinate of the scale.
     * @param z The z coordinate of the scale.
     */
    public void setScale(int frame, float x, float y, float z) {
        // Same sizing and indexing rule as setRotate.
        if (mScale == null) {
            mScale = new Vector3[mKeyFrames];
        }
        mScale[frame - mFrameStart] = new Vector3(x, y, z);
    }

    /**
     * Set the type of animation.
     * @param type The type.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Set frames per second.
     * @param fps The frames per second.
     */
    public void setFps(float fps) {
        mFps = fps;
    }

    /**
     * Set the first frame of the animation.
     * @param frame The frame number.
     */
    public void setFrameStart(int frame) {
        mFrameStart = frame;
    }

    /**
     * Set the last frame of the animation.
     * @param frame The frame number.
     */
    public void setFrameEnd(int frame) {
        mFrameEnd = frame;
    }

    @Override
    public TransformationPath createAnimationInstance(ResourceLibrary library) {
        // The type is matched ignoring case; any other type, or none at all, yields null.
        if (mType != null && mType.equalsIgnoreCase(TYPE_LOCROTSCALE)) {
            Animation a = new Animation();
            // Both ends are inclusive: frames 1 to 24 give 24 frames. Each keyframe array that was
            // set must hold at least this many entries.
            int frames = mFrameEnd - mFrameStart + 1;
            a.setNbrFrames(frames);
            a.setRotTransOrder(Animation.ORDER_TRANS_ROT);
            a.setFrameRate(mFps);
            if (mScale != null) {
                // The start value is the entry for the first frame. Entries that were never set
                // are passed on as null.
                a.setStartScale(mScale[0]);
                for (int i = 0; i < frames; i++) {
                    a.setFrameScale(i, mScale[i]);
                }
            }
            if (mTranslation != null) {
                a.setStartPos(mTranslation[0]);
                for (int i = 0; i < frames; i++) {
                    a.setFramePos(i, mTranslation[i]);
                }
            }
            if (mRotation != null) {
                a.setStartRot(mRotation[0]);
                for (int i = 0; i < frames; i++) {
                    a.setFrameRot(i, mRotation[i]);
                }
            }
            return new KeyframeTransformationPath(mName, a);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return null;
    }
}
