package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup which works as a surrogate view for a corresponding View3D object.
 */
public class ViewWrapper3D extends ViewGroup {

    /**
     * Construct a ViewWrapper3D using a Context.
     *
     * @param context The Context for construction.
     */
    public ViewWrapper3D(Context context) {
        super(context);
        init();
    }

    /**
     * Construct a ViewWrapper3D using a Context and an AttributeSet.
     *
     * @param context The Context for construction.
     * @param attrs The AttributeSet for construction.
     */
    public ViewWrapper3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Construct a ViewWrapper3D using a Context, an AttributeSet and a default style attribute.
     *
     * @param context The Context for construction.
     * @param attrs The AttributeSet for construction.
     * @param defStyleAttr The default style attribute.
     */
    public ViewWrapper3D(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * ViewGroup skips onDraw by default, so drawing must be switched back on for onDraw to be
     * called.
     */
    private void init() {
        setWillNotDraw(false);
    }

    /**
     * Children are never positioned by this wrapper.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //not needed for wrapper view
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //not drawing anything for wrapper view
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returning false without drawing means children of this wrapper never paint onto the canvas.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return false;
    }
}
