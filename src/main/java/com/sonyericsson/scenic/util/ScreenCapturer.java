package com.sonyericsson.scenic.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.sonyericsson.scenic.render.ScenicEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Screen Capturer.
 *
 * A screen capturer captures the latest complete rendering state of
 * a designated {@link ScenicEngine} as a Bitmap and delivers it to
 * a designated {@link ScenicEngine.ScreenCaptureReceiver}.
 *
 * The screen capturer object WILL BE MODIFIED if used from multiple
 * threads in an unsynchronized manner (though in fact only if
 * {@link #capture()} is invoked during pending capture).
 */
public class ScreenCapturer implements Runnable {

    /**
     * The same runnable serves both steps: STATE_CAPTURE on the GL queue, then
     * STATE_DELIVER_RESULT on the user queue.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CAPTURE = 1;
    private static final int STATE_DELIVER_RESULT = 2;

    private boolean mFlip = true;

    private ScenicEngine.ScreenCaptureReceiver mRec;

    private ScenicEngine mEngine;

    private Bitmap mResult;
    private int mState = STATE_NONE;

    /**
     * Creates a new ScreenCapturer.
     * @param se The scenic engine to use
     * @param rec The receiver of the captured bitmap
     */
    public ScreenCapturer(ScenicEngine se, ScenicEngine.ScreenCaptureReceiver rec) {
        mRec = rec;
        mEngine = se;
    }

    /**
     * Specifies if the result should be flipped to the same coordinates
     * (0,0 upperleft corner) as the graphics context for {@link android.graphics.Canvas}
     * instances.
     *
     * This is true by default.
     *
     * @param flip True if the image should be flipped.
     */
    public void setFlipImage(boolean flip) {
        mFlip = flip;
    }

    @Override
    public void run() {
        if (mState == STATE_CAPTURE) {
            int w = mEngine.getSurfaceWidth();
            int h = mEngine.getSurfaceHeight();
            // 4 bytes per RGBA pixel, e.g. 480 x 800 needs 1,536,000 bytes.
            ByteBuffer bb = ByteBuffer.allocateDirect(w * h * 4);
            bb.order(ByteOrder.nativeOrder());
            // glReadPixels must run on the GL thread, which is why capture() enqueues this on the
            // GL queue.
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(bb);
            mResult = bmp;
            if (mFlip) {
                mResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(mResult);
                Paint paint = new Paint();
                Matrix m = new Matrix();
                // glReadPixels rows start at the bottom; together with the translate this maps y
                // to h - y, so row 0 ends up at the top.
                m.preScale(1, -1);
                m.preTranslate(0, -h);
                cnv.drawBitmap(bmp, m, paint);
                // The unflipped copy is no longer needed once drawn into mResult.
                bmp.recycle();
            }
            // Set before enqueueing, since the user thread may run this at once.
            mState = STATE_DELIVER_RESULT;
            mEngine.getUserQueue().enqueue(this);
        } else if (mState == STATE_DELIVER_RESULT) {
            mState = STATE_NONE;
            Bitmap res = mResult;
            // Cleared before delivery so the capturer keeps no reference to the delivered bitmap.
            mResult = null;
            mRec.onReceiveScreenCapture(res);
        }
    }

    /**
     * Initiate capture. The pixels are read on the GL queue and the result is
     * delivered to the {@link ScenicEngine.ScreenCaptureReceiver} on the user queue.
     *
     * If there is already a capture in progress, the previous capture
     * will be ignored.
     */
    public void capture() {
        // A call while a capture is pending resets the state and enqueues this again on the GL
        // queue.
        mState = STATE_CAPTURE;
        mEngine.getGLQueue().enqueue(this);
    }

}
