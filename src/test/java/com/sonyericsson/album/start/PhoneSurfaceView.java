package com.sonyericsson.album.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone's surface view as far as drawing into it goes (Robolectric's holder gives no canvas): its holder
 * locks a canvas of the view's size and keeps each posted frame, with the texts drawn into it, so that the
 * start can print and save what the surface shows. A GL view gets the same holder (the start plays its
 * renderer itself).
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView mView;
    private final Holder mHolder = new Holder();

    /** A GL surface view: as a surface view, and its GL thread is not paused or resumed (the start draws its frames). */
    @Implements(GLSurfaceView.class)
    public static class Gl extends PhoneSurfaceView {

        /** Pauses the GL thread: none runs here. */
        @Implementation
        protected void onPause() {
        }

        /** Resumes the GL thread: none runs here. */
        @Implementation
        protected void onResume() {
        }
    }

    /** The holder of a surface that gives a canvas. */
    public final class Holder extends FakeSurfaceHolder {
        private Bitmap mFrame;
        private List<String> mTexts = new ArrayList<>();
        private TextCanvas mLocked;

        @Override
        public Canvas lockCanvas() {
            if (mView.getWidth() <= 0 || mView.getHeight() <= 0) {
                return null;
            }
            mLocked = new TextCanvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                    Bitmap.Config.ARGB_8888));
            return mLocked;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (canvas == mLocked) {
                mFrame = mLocked.mBitmap;
                mTexts = mLocked.mTexts;
                mLocked = null;
            }
        }

        /**
         * The frame last posted.
         *
         * @return its picture, null before the first
         */
        public Bitmap getFrame() {
            return mFrame;
        }

        /**
         * The texts drawn into the frame last posted.
         *
         * @return them in the order drawn
         */
        public List<String> getTexts() {
            return mTexts;
        }
    }

    /** A canvas over a bitmap that notes each text drawn. */
    private static final class TextCanvas extends Canvas {
        private final Bitmap mBitmap;
        private final List<String> mTexts = new ArrayList<>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            mBitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            if (!mTexts.contains(text)) {
                mTexts.add(text);
            }
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * The view's holder, which gives a canvas.
     *
     * @return the holder
     */
    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    /**
     * The view's holder, which gives a canvas.
     *
     * @return the holder
     */
    @Override
    public Holder getFakeSurfaceHolder() {
        return mHolder;
    }
}
