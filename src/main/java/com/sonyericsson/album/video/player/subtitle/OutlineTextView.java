package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * The OutlineTextView class is used to draw text with outline by calling the same draw method
 * with TextView class.
 */
public class OutlineTextView extends TextView {
    /**
     * Set a constant value for drawing outline text 5 times.
     */
    private static final int OUTLINED_TEXT_DRAW_TIMES = 5;
    private boolean mIsOutline;
    private float mThickness;
    private int mColor;

    /**
     * Constructor for the OutlineTextView class.
     * @param context The context in which this view is running in, through which it can
     * access the current theme, resources, etc.
     */
    public OutlineTextView(Context context) {
        super(context);
    }

    /**
     * Sets outline enable flag.
     * @param isOutline true if outline
     */
    void setOutlineEnable(boolean isOutline) {
        mIsOutline = isOutline;
    }

    /**
     * Sets outline parameter
     * @param thickness the radius of the shadow
     * @param color the color of the shadow
     */
    void setOutlineParam(float thickness, int color) {
        mThickness = thickness;
        mColor = color;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Save the current shadow, because setShadowLayer below overwrites it and it must be put
        // back after drawing.
        float radius = getShadowRadius();
        float dx = getShadowDx();
        float dy = getShadowDy();
        int color = getShadowColor();
        int drawTimes = 1;

        if (mIsOutline) {
            /* The text is drawn OUTLINED_TEXT_DRAW_TIMES times with the outline set as
            * shadow layer, then the original shadow is restored.
            */
            drawTimes = OUTLINED_TEXT_DRAW_TIMES;
            setShadowLayer(mThickness, 0, 0, mColor);
        }

        // Each pass draws the text with its shadow again, so the outline shadow builds up into a
        // denser outline. With the outline off this runs once, like a plain TextView.
        for (int i = 0; i < drawTimes; i++) {
            super.onDraw(canvas);
        }

        if (mIsOutline) {
            // Put the saved shadow back so getShadow* keep returning the caller's values.
            setShadowLayer(radius, dx, dy, color);
        }
    }
}
