package com.sonyericsson.album.faceeditor.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layer above the image that holds the rectangle of a face being added by hand. A touch outside
 * the rectangle gives up the new face.
 */
public class RectViewBase extends FrameLayout {

    private RectView mRectView;
    private ViewGroup mRectViewGroup;
    private AddFaceListener mAddFaceListener;

    /**
     * Creates the layer from code.
     *
     * @param context the context.
     */
    public RectViewBase(Context context) {
        super(context);
    }

    /**
     * Creates the layer from a layout.
     *
     * @param context the context.
     * @param attrs the attributes.
     */
    public RectViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener told of the rectangle's moves.
     *
     * @param listener the listener.
     */
    public void setAddFaceListener(AddFaceListener listener) {
        mAddFaceListener = listener;
    }

    /**
     * Shows a rectangle, replacing the one shown.
     *
     * @param rectView the rectangle.
     * @param tagContainer the layer of the face tags, brought above the rectangle so the tags
     *            stay clickable.
     * @param rectViewGroup the group holding the rectangle, added to this layer.
     */
    public void add(RectView rectView, ViewGroup tagContainer, ViewGroup rectViewGroup) {
        removeRectView();
        mRectView = rectView;
        mRectViewGroup = rectViewGroup;
        addView(rectViewGroup);
        if (tagContainer != null) {
            tagContainer.bringToFront();
        }
    }

    /**
     * Removes the rectangle, if one is shown.
     */
    public void removeRectView() {
        if (mRectViewGroup != null) {
            removeView(mRectViewGroup);
        }
        mRectView = null;
        mRectViewGroup = null;
    }

    /**
     * Returns where the rectangle is, in this layer's coordinates.
     *
     * @return the rectangle, or null if none is shown.
     */
    public RectF getRectViewRectF() {
        return mRectView == null ? null : mRectView.getRectF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches inside the rectangle go to it; this layer only sees the others.
        if (mRectView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mAddFaceListener != null) {
                mAddFaceListener.onAddFaceCancel();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    void notifyMoveStart() {
        if (mAddFaceListener != null) {
            mAddFaceListener.onAddFaceMoveStart();
        }
    }

    void notifyMoveEnd() {
        if (mAddFaceListener != null) {
            mAddFaceListener.onAddFaceMoveEnd();
        }
    }
}
