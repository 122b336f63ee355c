/*
 * Animates a custom shader uniform from a source vector to a destination vector by linear
 * interpolation of each component. The first and last updates pin the uniform exactly to source
 * and destination. Each frame's value goes into a reused vector.
 */
package com.sonyericsson.album.ui.animation.uniform;

import com.sonyericsson.album.ui.animation.ControllableAnimation;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.util.CustomUniform;

public class Vec4UniformAnim extends ControllableAnimation {
    /**
     * Scratch vector reused every frame to avoid allocation; it holds the last value written.
     */
    private final Vector4 mVec4 = new Vector4();

    private final CustomUniform mUniform;
    private final Vector4 mSrcVec;
    private final Vector4 mDstVec;

    public Vec4UniformAnim(final CustomUniform uniform, final float duration, final Vector4 srcVec,
            final Vector4 dstVec) {
        super(duration);
        mUniform = uniform;
        mSrcVec = srcVec;
        mDstVec = dstVec;
    }

    @Override
    protected void onLastUpdate() {
        // Ends exactly on the destination, whatever the last interpolated progress was.
        mUniform.setVector4(mDstVec);
        mVec4.set(mDstVec);
    }

    @Override
    protected void onFirstUpdate() {
        mUniform.setVector4(mSrcVec);
        mVec4.set(mSrcVec);
    }

    @Override
    protected void onUpdate(final float elapsedTime, final float duration,
            final float remainingTime, final float progress) {
        // With source x 0, destination x 4 and progress 0.25, x becomes 1.
        final float x = mSrcVec.x + (mDstVec.x - mSrcVec.x) * progress;
        final float y = mSrcVec.y + (mDstVec.y - mSrcVec.y) * progress;
        final float z = mSrcVec.z + (mDstVec.z - mSrcVec.z) * progress;
        final float w = mSrcVec.w + (mDstVec.w - mSrcVec.w) * progress;

        mVec4.set(x, y, z, w);
        mUniform.setVector4(mVec4);
    }

    /**
     * Puts the uniform back at the source without running the animation.
     */
    public void resetUniform() {
        mUniform.setVector4(mSrcVec);
        mVec4.set(mSrcVec);
    }
}
