/*
 * Draws a SubtitleData's bitmap stretched over a SurfaceHolder's canvas, and can blank that
 * canvas. render checks the time against the data's [start, start + duration) window, locks the
 * canvas, wipes it, and draws the bitmap only when enabled and image data exists. It returns the
 * window's end as the next update time; -1 means nothing is shown. Each successful lockCanvas is
 * paired with unlockCanvasAndPost in a finally block.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.SubtitleSetting;

/**
 * Renders subtitle images on a {@link android.view.Surface}.
 */
public class SubtitleRenderer implements ISubtitleRenderer {
    private final SurfaceHolder mSurface;
    /**
     * Bitmap filtering smooths the image when it is scaled to the canvas size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Filled once in the constructor and applied to the canvas density on every render.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private boolean mIsEnabled = true;

    /**
     * Constructor.
     *
     * @param context the Context.
     * @param surface SurfaceHolder for subtitle image displaying.
     */
    public SubtitleRenderer(Context context, SurfaceHolder surface) {
        if (context == null || surface == null) {
            throw new IllegalArgumentException(
                    "there is null parameter");
        }
        mSurface = surface;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(mMetrics);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enable(boolean isEnable) {
        // Affects only later render calls; the surface is neither redrawn nor cleared here.
        mIsEnabled = isEnable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int render(final SubtitleData data, final int startTime, SubtitleSetting setting) {
        // setting is not used for this renderer.
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null!");
        }
        // With start 1000 and duration 500, times 1000 to 1499 draw; at 1500 the surface is
        // cleared and -1 is returned.
        if (startTime < data.getStartTime()
                || startTime >= (data.getStartTime() + data.getDuration())) {
            clear();
            return -1;
        }
        Canvas canvas = mSurface.lockCanvas();
        // Nothing was locked, so no unlock is needed; -1 is returned without drawing.
        if (null == canvas) {
            Logger.e("Canvas is not available!");
            return -1;
        }
        try {
            canvas.setDensity(mMetrics.densityDpi);

            // clear canvas
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            SubtitleImageData imageData = data.getSubtitleImageData();
            // The canvas has already been wiped, so a disabled renderer still posts an empty frame
            // but returns the end time as usual.
            if (mIsEnabled && imageData != null) {
                Bitmap bmp = imageData.getBitmap();
                // The whole bitmap is mapped onto the whole canvas, stretched to fit regardless of
                // aspect ratio.
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
            }
            // The end time is computed first, and the finally block then posts the frame.
            return data.getStartTime() + data.getDuration();
        } finally {
            mSurface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // A null canvas only logs an error, and the surface keeps its previous content.
        Canvas canvas = mSurface.lockCanvas();
        if (canvas == null) {
            Logger.e("Canvas is not available!");
            return;
        }
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } finally {
            mSurface.unlockCanvasAndPost(canvas);
        }
    }
}
