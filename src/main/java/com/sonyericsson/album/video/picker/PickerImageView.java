package com.sonyericsson.album.video.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sonyericsson.album.video.R;

/**
 * Custom ImageView that falls back to the default thumbnail when its bitmap has been recycled.
 */
public class PickerImageView extends ImageView {

    public PickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Load default icon instead of drawing a recycled bitmap.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable must be a BitmapDrawable; any other Drawable type throws
            // ClassCastException here.
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                // Swapping before super.onDraw makes this frame draw the default thumbnail,
                // because drawing a recycled bitmap throws.
                setImageDrawable(getContext().getResources().getDrawable(
                        R.drawable.video_default_thumbnail));
            }
        }

        super.onDraw(canvas);
    }
}
