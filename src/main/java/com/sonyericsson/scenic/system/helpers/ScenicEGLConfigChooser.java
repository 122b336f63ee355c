package com.sonyericsson.scenic.system.helpers;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 capable EGL config with the wanted colour, depth, stencil and
 * multisample sizes. Among the configs EGL offers with at least the wanted depth and stencil
 * sizes, the one whose colour sizes match exactly is taken; if none match exactly, the one
 * closest to the wanted colour sizes.
 */
public class ScenicEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /** EGL_OPENGL_ES2_BIT, missing from EGL10. */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;
    private final int mSampleBuffers;
    private final int mSamples;

    /**
     * Creates a chooser.
     *
     * @param redSize bits of red
     * @param greenSize bits of green
     * @param blueSize bits of blue
     * @param alphaSize bits of alpha
     * @param depthSize minimum bits of depth
     * @param stencilSize minimum bits of stencil
     * @param sampleBuffers number of multisample buffers, 0 for none
     * @param samples samples per pixel when multisampling
     */
    public ScenicEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
            int depthSize, int stencilSize, int sampleBuffers, int samples) {
        mRedSize = redSize;
        mGreenSize = greenSize;
        mBlueSize = blueSize;
        mAlphaSize = alphaSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;
        mSampleBuffers = sampleBuffers;
        mSamples = samples;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, mRedSize,
                EGL10.EGL_GREEN_SIZE, mGreenSize,
                EGL10.EGL_BLUE_SIZE, mBlueSize,
                EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                EGL10.EGL_DEPTH_SIZE, mDepthSize,
                EGL10.EGL_STENCIL_SIZE, mStencilSize,
                EGL10.EGL_SAMPLE_BUFFERS, mSampleBuffers,
                EGL10.EGL_SAMPLES, mSamples,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches " + this);
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attributes, configs, configs.length, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed for " + this);
        }
        EGLConfig best = null;
        int bestDistance = Integer.MAX_VALUE;
        int[] value = new int[1];
        for (int i = 0; i < count[0]; i++) {
            EGLConfig config = configs[i];
            if (config == null || attribute(egl, display, config, EGL10.EGL_DEPTH_SIZE, value)
                    < mDepthSize
                    || attribute(egl, display, config, EGL10.EGL_STENCIL_SIZE, value)
                    < mStencilSize) {
                continue;
            }
            int distance = Math.abs(attribute(egl, display, config, EGL10.EGL_RED_SIZE, value)
                    - mRedSize)
                    + Math.abs(attribute(egl, display, config, EGL10.EGL_GREEN_SIZE, value)
                            - mGreenSize)
                    + Math.abs(attribute(egl, display, config, EGL10.EGL_BLUE_SIZE, value)
                            - mBlueSize)
                    + Math.abs(attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE, value)
                            - mAlphaSize);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = config;
                if (distance == 0) {
                    break;
                }
            }
        }
        return best;
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute,
            int[] value) {
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }

    @Override
    public String toString() {
        return "RGBA " + mRedSize + mGreenSize + mBlueSize + mAlphaSize + ", depth " + mDepthSize
                + ", stencil " + mStencilSize + ", samples " + mSampleBuffers + "/" + mSamples;
    }
}
