/*
 * Drawable that paints nothing until setSolid is called and from then on fills its bounds with an
 * opaque dark colour; alpha and colour filter go to its one paint and trigger a redraw.
 */
package com.sonyericsson.album.video.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Background of the player's action bar: fully transparent until set solid, then the dark
 * primary colour over its whole bounds.
 */
class TransparentSolidDrawable extends Drawable {

    private static final int SOLID_COLOR = 0xFF212121;

    private final Paint mPaint = new Paint();

    private boolean mSolid;

    TransparentSolidDrawable() {
        mPaint.setColor(SOLID_COLOR);
    }

    /**
     * Makes the background solid.
     */
    void setSolid() {
        // The guard makes repeat calls skip the redraw; nothing switches the background back to
        // transparent.
        if (!mSolid) {
            mSolid = true;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSolid) {
            canvas.drawRect(getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // OPAQUE only when solid at full alpha; for example, setAlpha(128) after setSolid gives
        // TRANSLUCENT.
        return mSolid && mPaint.getAlpha() == 0xFF ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
