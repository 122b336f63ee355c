/*
 * Draws a play/pause button that morphs between the two icons frame by frame, with frame 0 as the
 * play icon and the last frame as pause. The first and last frames are decoded synchronously, and
 * an AsyncTask decodes the middle frames and inserts them between those two. Detaching recycles
 * and empties the frame list, and the next attach loads it again. setPlaying either jumps straight
 * to the end frame or starts mAnimator, which steps one frame about every 16 ms forward when
 * playing or backward when pausing. It notifies OnAnimationListener when the animation is done.
 * Middle frames are scaled to the size of the play frame.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.album.video.R;

import java.util.ArrayList;
import java.util.List;

public class PlayPauseButton extends View {

    private static final int[] RES_PLAY_PAUSE_ANIMATION = {
            R.drawable.movie_playview_play,
            R.drawable.movie_playview_play_pause_1,
            R.drawable.movie_playview_play_pause_2,
            R.drawable.movie_playview_play_pause_3,
            R.drawable.movie_playview_play_pause_4,
            R.drawable.movie_playview_play_pause_5,
            R.drawable.movie_playview_play_pause_6,
            R.drawable.movie_playview_play_pause_7,
            R.drawable.movie_playview_play_pause_8,
            R.drawable.movie_playview_play_pause_9,
            R.drawable.movie_playview_play_pause_10,
            R.drawable.movie_playview_play_pause_11,
            R.drawable.movie_playview_play_pause_12,
            R.drawable.movie_playview_play_pause_13,
            R.drawable.movie_playview_play_pause_14,
            R.drawable.movie_playview_play_pause_15,
            R.drawable.movie_playview_play_pause_16,
            R.drawable.movie_playview_play_pause_17,
            R.drawable.movie_playview_pause};
    /**
     * Integer division gives 16 ms per frame, roughly 60 frames per second.
     */
    private static final long ANIMATION_FRAME_DELAY = 1000 / 60;

    /**
     * Holds only the first and last frames until LoadBitmapsTask adds the middle ones. It is empty
     * between detach and the next attach.
     */
    private final ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    /**
     * The most recent load; onPostExecute compares itself with this field so results from an older
     * task are discarded.
     */
    private LoadBitmapsTask mLoadTask;
    private final Paint mPaint;
    private Matrix mMatrix = new Matrix();
    private boolean mPlaying;
    /**
     * Index into mBitmaps; its meaning shifts when middle frames are inserted, which onPostExecute
     * compensates for.
     */
    private int mCurrentImage;
    /**
     * Ratio of play-frame size to middle-frame size, zero until the middle frames load; onDraw
     * only applies it to middle indices, which exist only after loading.
     */
    private float mScaleX;
    private float mScaleY;
    private OnAnimationListener mOnAnimationListener;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        loadBitmaps(RES_PLAY_PAUSE_ANIMATION);
    }

    public void setPlaying(boolean playing, boolean animate) {
        // Already in the requested state: the listener is still told the animation ended, so a
        // caller waiting on it is not left hanging.
        if (mPlaying == playing) {
            if (mOnAnimationListener != null) {
                mOnAnimationListener.onAnimationEnd();
            }
            return;
        }

        mPlaying = playing;
        if (animate) {
            // Removing a pending step first keeps two runnables from each advancing the frame when
            // the state flips mid-animation.
            removeCallbacks(mAnimator);
            postOnAnimation(mAnimator);
        } else {
            // Jumps to the end frame; before middle frames load the list has two entries, so index
            // 1 is the pause frame.
            mCurrentImage = mPlaying ? mBitmaps.size() - 1 : 0;
            invalidate();
            if (mOnAnimationListener != null) {
                mOnAnimationListener.onAnimationEnd();
            }
        }
    }

    public void setColorFilter(int color) {
        mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    public void clearColorFilter() {
        mPaint.setColorFilter(null);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the play frame plus padding; the measure specs are not consulted.
        setMeasuredDimension(
                mBitmaps.get(0).getWidth() + getPaddingLeft() + getPaddingRight(),
                mBitmaps.get(0).getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap current = getCurrentBitmap();
        // Only intermediate frames are scaled; the play and pause frames are drawn at their
        // natural size.
        if (mCurrentImage != 0 && mCurrentImage != mBitmaps.size() - 1) {
            mMatrix.setScale(mScaleX, mScaleY);
        } else {
            mMatrix.setScale(1, 1);
        }
        // Translating after scaling keeps the padding offset itself unscaled.
        mMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        // Skips a bitmap already recycled by onDetachedFromWindow.
        if (current != null && !current.isRecycled()) {
            canvas.drawBitmap(current, mMatrix, mPaint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads only after a detach has emptied the list; the first attach after construction
        // finds frames already present.
        if (mBitmaps.isEmpty()) {
            loadBitmaps(RES_PLAY_PAUSE_ANIMATION);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the list also signals a still-running LoadBitmapsTask to recycle its result
        // instead of adding it.
        recycleBitmaps(mBitmaps);
        mBitmaps.clear();
    }

    void clearButtonAnimation() {
        removeCallbacks(mAnimator);
        mCurrentImage = mPlaying ? mBitmaps.size() - 1 : 0;
        invalidate();
    }

    private static void recycleBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void loadBitmaps(int[] resIds) {
        Resources resources = getResources();
        // End frames are decoded on the calling thread, so measure and draw have them before the
        // background task finishes.
        mBitmaps.add(BitmapFactory.decodeResource(resources, resIds[0]));
        mBitmaps.add(BitmapFactory.decodeResource(resources, resIds[resIds.length - 1]));
        // Replacing mLoadTask marks any earlier, still-running task as stale.
        mLoadTask = new LoadBitmapsTask(resIds);
        mLoadTask.execute();
    }

    private Bitmap getCurrentBitmap() {
        // Clamps the index into the current list, whose size grows from two to the full frame
        // count once loading finishes.
        int max = mBitmaps.size() - 1;
        if (mCurrentImage < 0) {
            mCurrentImage = 0;
        } else if (mCurrentImage > max) {
            mCurrentImage = max;
        }
        return mBitmaps.get(mCurrentImage);
    }

    /* package */ void setOnAnimationListener(OnAnimationListener listener) {
        mOnAnimationListener = listener;
    }

    private class LoadBitmapsTask extends AsyncTask<Void, Void, List<Bitmap>> {

        private int[] mResIds;

        /**
         * Create task to load all animation frames except the first and the last in AsyncTask.
         * Drawables for the first and the last frames will be loaded from UI thread.
         *
         * @param resIds array of resource ids of drawables. Must not be null.
         */
        private LoadBitmapsTask(int[] resIds) {
            mResIds = resIds;
        }

        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            Resources resources = getResources();
            // Decodes every id except the first and last; with the 19 ids above that is indices 1
            // to 17, 17 bitmaps.
            List<Bitmap> bitmaps = new ArrayList<Bitmap>(mResIds.length - 2);
            for (int i = 1, size = mResIds.length - 1; i < size; i++) {
                bitmaps.add(BitmapFactory.decodeResource(resources, mResIds[i]));
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            if (mBitmaps.size() == 0 || mLoadTask != this) {
                // onDetachedFromWindow has been called and mBitmaps cleared, possibly followed
                // by a new load on attach.
                // We need to recycle bitmaps returned by doInBackground here, otherwise
                // they will be leaked.
                recycleBitmaps(bitmaps);
                return;
            }
            // Inserted at index 1, between the play and pause frames, so with 19 ids the list
            // grows from 2 to 19 entries.
            mBitmaps.addAll(1, bitmaps);
            // Keeps showing the same frame: the pause frame at index 1 moves to 1 + 17 = 18, the
            // new last index.
            if (mCurrentImage > 0) {
                mCurrentImage += bitmaps.size();
            }
            // Play-frame width over middle-frame width, e.g. 100 / 200 = 0.5, so onDraw draws
            // middle frames at the play frame's size.
            mScaleX = (float) mBitmaps.get(0).getWidth() / mBitmaps.get(1).getWidth();
            mScaleY = (float) mBitmaps.get(0).getHeight() / mBitmaps.get(1).getHeight();
        }
    }

    private Runnable mAnimator = new Runnable() {

        @Override
        public void run() {
            // Steps first, then decides whether to continue, so the last step lands exactly on the
            // end index.
            mCurrentImage += mPlaying ? 1 : -1;
            invalidate();
            // With only two frames loaded, a single step reaches the end and the listener is
            // called at once.
            if ((mPlaying && mCurrentImage < mBitmaps.size() - 1)
                    || (!mPlaying && mCurrentImage > 0)) {
                postOnAnimationDelayed(this, ANIMATION_FRAME_DELAY);
            } else if (mOnAnimationListener != null) {
                mOnAnimationListener.onAnimationEnd();
            }
        }

    };

    public interface OnAnimationListener {

        void onAnimationEnd();

    }

}
