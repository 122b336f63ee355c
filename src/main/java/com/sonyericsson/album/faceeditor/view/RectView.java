package com.sonyericsson.album.faceeditor.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The rectangle of a face being added by hand. The user drags it within the image.
 */
public class RectView extends View {

    private final Rect mMovableArea = new Rect();
    private final RectF mRect = new RectF();
    private RectViewBase mBase;
    private float mLastX;
    private float mLastY;

    /**
     * Creates the rectangle.
     *
     * @param context the context.
     */
    public RectView(Context context) {
        super(context);
    }

    /**
     * Places the rectangle.
     *
     * @param movableArea the area of the image the rectangle stays in.
     * @param rect where the rectangle starts.
     * @param base the layer told of the moves.
     */
    public void set(Rect movableArea, RectF rect, RectViewBase base) {
        mMovableArea.set(movableArea);
        mRect.set(rect);
        mBase = base;
    }

    /**
     * Returns where the rectangle is.
     *
     * @return a copy of the rectangle.
     */
    public RectF getRectF() {
        return new RectF(mRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                if (mBase != null) {
                    mBase.notifyMoveStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getRawX() - mLastX, event.getRawY() - mLastY);
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBase != null) {
                    mBase.notifyMoveEnd();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the rectangle, keeping it inside the movable area.
     */
    private void moveBy(float dx, float dy) {
        float x = Math.max(mMovableArea.left,
                Math.min(mRect.left + dx, mMovableArea.right - mRect.width()));
        float y = Math.max(mMovableArea.top,
                Math.min(mRect.top + dy, mMovableArea.bottom - mRect.height()));
        mRect.offsetTo(x, y);
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.leftMargin = Math.round(x);
            params.topMargin = Math.round(y);
            setLayoutParams(params);
        }
    }
}
