/*
 * Draws a small zoom indicator inside this view. A coordinate rectangle defines the space being
 * shown, and it is fitted into the view, keeping its aspect ratio and centered. The surface
 * rectangle is drawn as a translucent black fill with a white outline, and the visible rectangle,
 * when not empty, is filled in the indicator color. Callers set the space with setCoordinateRect
 * and the rectangles with updateValues. Nothing is drawn until both the space and the surface are
 * non-empty, and reset clears all three.
 */
package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ResourceUtils;

/**
 * Scale indicator view used with surface view.
 */
public class ScaleIndicatorView extends View {

    private final RectF mVisibleRect = new RectF();
    private final RectF mSurfaceRect = new RectF();
    /**
     * Holds the coordinate space that all rectangles are mapped from, despite the name.
     */
    private final RectF mTmpCoordinate = new RectF();
    /**
     * Scratch rectangle reused by onDraw; inscribedRect changes its argument in place, so each
     * draw copies into it first.
     */
    private final RectF mTmpScreen = new RectF();
    private final RectF mTmpScaled = new RectF();
    private final Paint mPaint = new Paint();
    private final int mIndicatorColor;
    private final RectF mDebug = new RectF();

    /**
     * Constructor.
     *
     * @param context context.
     */
    public ScaleIndicatorView(Context context) {
        super(context);
        mIndicatorColor = ResourceUtils.getColor(context, R.color.zoom_scale_indicator_color);
    }

    /**
     * Constructor.
     *
     * @param context context.
     * @param attrs attribute set for create.
     */
    public ScaleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicatorColor = ResourceUtils.getColor(context, R.color.zoom_scale_indicator_color);
    }

    /**
     * Constructor.
     *
     * @param context context.
     * @param attrs attribute set.
     * @param defStyle sytle enum.
     */
    public ScaleIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIndicatorColor = ResourceUtils.getColor(context, R.color.zoom_scale_indicator_color);
    }

    public void setCoordinateRect(float left, float top, float right, float bottom) {
        // Does not invalidate; the new space shows on the next redraw.
        mTmpCoordinate.set(left, top, right, bottom);
    }

    /**
     * Update values.
     *
     * @param visibleRect visible rectangle.
     * @param surfaceRect surfach rectangle.
     */
    public void updateValues(RectF visibleRect, RectF surfaceRect) {
        mVisibleRect.set(visibleRect);
        mSurfaceRect.set(surfaceRect);
        invalidate();
    }

    /**
     * Clear indicator.
     */
    public void reset() {
        mSurfaceRect.setEmpty();
        mVisibleRect.setEmpty();
        mTmpCoordinate.setEmpty();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isValid()) {
            super.onDraw(canvas);
            return;
        }

        // scale coordinate and surface view border
        mPaint.setColor(Color.BLACK);
        // Set after setColor, which replaces the alpha; 0x33 of 0xFF gives about 20% opacity.
        mPaint.setAlpha(0x33);
        mPaint.setStyle(Paint.Style.FILL);
        mTmpScreen.set(mSurfaceRect);
        inscribedRect(mTmpCoordinate, mTmpScreen);
        canvas.drawRect(mTmpScreen, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2.0f);
        // Refilled because the previous inscribedRect call already mapped this rectangle, and
        // mapping it twice would scale it again.
        mTmpScreen.set(mSurfaceRect);
        inscribedRect(mTmpCoordinate, mTmpScreen);
        canvas.drawRect(mTmpScreen, mPaint);

        // scale rect on coordinate
        if (!mVisibleRect.isEmpty()) {
            mTmpScaled.set(mVisibleRect);
            inscribedRect(mTmpCoordinate, mTmpScaled);
            mPaint.setColor(mIndicatorColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mTmpScaled, mPaint);
        }

        super.onDraw(canvas);
    }

    private void inscribedRect(RectF coordinate, RectF target) {
        // The smaller ratio makes the whole space fit; for a 200x100 view and space 0,0,1920,1080,
        // the rate is min(0.104, 0.0926) = 0.0926. onDraw calls this only after isValid, so both
        // divisors are positive.
        float scaleRate = Math.min(getWidth() / coordinate.width(), getHeight() / coordinate.height());

        // move start point to origin
        target.offset(-coordinate.left, -coordinate.top);
        // apply view scale ratio
        target.set(target.left * scaleRate, target.top * scaleRate,
                target.right * scaleRate, target.bottom * scaleRate);
        // move to center
        target.offset((getWidth() - (coordinate.width() * scaleRate)) / 2,
                (getHeight() - (coordinate.height() * scaleRate)) / 2);
    }

    /**
     * A RectF is empty when left >= right or top >= bottom, which also keeps inscribedRect from
     * dividing by zero.
     */
    private boolean isValid() {
        return !mTmpCoordinate.isEmpty() && !mSurfaceRect.isEmpty();
    }

}
