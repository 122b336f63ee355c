package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Check bitmap is recycled or not. if it is already recycled, remove the reference to bitmap.
 */
public class RecycleCheckImageView extends ImageView {

    /**
     * Instantiates a new recycle check image view.
     *
     * @param context the context
     */
    public RecycleCheckImageView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new recycle check image view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public RecycleCheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new recycle check image view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public RecycleCheckImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops a recycled bitmap's drawable on detach so no stale reference is kept.
        unloadRecycledBitmap();
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        // Checked before every draw, because drawing a recycled bitmap throws.
        unloadRecycledBitmap();
        super.draw(canvas);
    }

    private void unloadRecycledBitmap() {
        Drawable d = getDrawable();
        // Only BitmapDrawable is checked. A null or recycled bitmap clears the image; other
        // drawable types are left alone.
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                setImageDrawable(null);
            }
        }
    }
}
