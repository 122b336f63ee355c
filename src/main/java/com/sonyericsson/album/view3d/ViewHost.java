/*
 * Routes touch events from this FrameLayout to child views that are each paired with a scene node.
 * For every touch, it casts a ray from the node's camera through the touch point and tests whether
 * the paired node is among the nearest hits. If it is, the event is shifted so that the top-left
 * corner of the node's world bounding box becomes the view's origin. Pairs are kept in insertion
 * order, and the first view to report the event as handled stops the search.
 */
package com.sonyericsson.album.view3d;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.album.ScalableScenicView;
import com.sonyericsson.album.ui.banner.texturesource.ViewTextureSource;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.IntersectionTester;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holder for android views.
 * Geometry and rendering is not handled here. The only thing this class does is to
 * handle motion events. We assume the addded views implement a "rectangle view".
 */
public class ViewHost extends FrameLayout {

    private static final float HALF = 0.5f;
    /**
     * Insertion order is dispatch order, so an earlier-added view gets the first chance to consume
     * a touch.
     */
    private final List<ViewInfo> mViewInfo = new ArrayList<ViewInfo>();
    private UiDispatcher mUiDispatcher;
    private final Rectangle mScreenRect = new Rectangle();
    private final Matrix mMatrix = new Matrix();
    private final Vector3 mTranslation = new Vector3();
    private ScalableScenicView mScalableScenicView;
    private OnViewCreatedListener mListener = null;
    /**
     * Scratch list reused by every hit test and cleared at the end of each, so it holds nothing
     * between calls.
     */
    private ArrayList<SceneNode> mTmpHitNodeList = new ArrayList<SceneNode>();
    private final Ray mRay = new Ray();
    private final Vector3 mTmpPoint = new Vector3();

    public interface OnViewCreatedListener {
        void onViewCreated(View v);
    }

    public ViewHost(Context context) {
        super(context);
    }

    public ViewHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUiDispatcher(UiDispatcher uiDispatcher) {
        mUiDispatcher = uiDispatcher;
    }

    /**
     * The view is both recorded with its node for hit testing and added as a real child, so it is
     * laid out and can receive events; the listener gets whatever getView() returns.
     */
    public void add(ViewTextureSource view, SceneNode node) {
        ViewInfo info = new ViewInfo();
        info.mView = view;
        info.mNode = node;
        mViewInfo.add(info);
        addView(view);
        invalidate();

        if (mListener != null) {
            mListener.onViewCreated(view.getView());
        }
    }

    public void setOnViewCreatedListener(OnViewCreatedListener listener) {
        mListener = listener;
    }

    /**
     * Works for views never passed to add: the pairing is dropped only if found, and the child is
     * removed either way.
     */
    public void remove(View view) {
        ViewInfo info = get(view);
        if (info != null) {
            mViewInfo.remove(info);
        }
        super.removeView(view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent unscaledEvent) {
        boolean handled = false;
        MotionEvent event;
        if (mScalableScenicView != null) {
            // fix touch events for scalable display
            event = mScalableScenicView.createScaledMotionEvent(unscaledEvent);
        } else {
            event = MotionEvent.obtain(unscaledEvent);
        }
        int length = mViewInfo.size();
        // Stops at the first view that returns true, so a later pair never sees an event an
        // earlier one consumed.
        for (int i = 0; i < length && !handled; i++) {
            ViewInfo info = mViewInfo.get(i);
            // Each candidate gets its own copy because translateTouch shifts the coordinates in
            // place; reusing one event would stack the offsets of every view tried.
            MotionEvent e = MotionEvent.obtain(event);
            if (translateTouch(info, e)) {
                handled = info.mView.dispatchTouchEvent(e);
            }
            e.recycle();
        }
        event.recycle();
        return handled;
    }

    private boolean translateTouch(ViewInfo info, MotionEvent event) {
        Camera camera = info.mNode.findCamera();
        if (camera == null || !isHit(camera, info, event)) {
            return false;
        }

        AABB aabb = (AABB)info.mNode.getWorldBoundingVolume();
        aabb.getCenter(mTranslation);
        // Moves from the box centre to its left and top edges; y is added because world y grows
        // upward while screen y grows downward.
        mTranslation.x -= aabb.getWidthX() * HALF;
        mTranslation.y += aabb.getWidthY() * HALF;
        float depth = mTranslation.z - camera.getPosition().z;

        // The visible world rectangle at the corner's depth gives pixels per world unit as
        // viewport / width. For example, a 1080 px viewport showing 2 units wide gives 540 px per
        // unit, so a corner at x = -0.5 sits at 540 - 270 = 270 px and dx = -540 + 270 = -270.
        camera.calcRectangleAtDepth(mScreenRect, Math.abs(depth));
        float scaleX = mScreenRect.getWidth();
        float scaleY = mScreenRect.getHeight();
        int viewPortWidth = camera.getViewPortWidth();
        int viewPortHeight = camera.getViewPortHeight();
        float dx = (-0.5f * viewPortWidth) - (mTranslation.x * (viewPortWidth / scaleX));
        float dy = (-0.5f * viewPortHeight) + (mTranslation.y * (viewPortHeight / scaleY));
        mMatrix.setTranslate(dx, dy);
        event.transform(mMatrix);
        return true;
    }

    /**
     * Return while the view will dispatch touch event to
     * @param camera The camera in the scene
     * @param info The view info that will dispatch
     * @param event The motion event
     * @return whether the view will dispatch the event is the top view
     */
    private boolean isHit(Camera camera, ViewInfo info, MotionEvent event) {
        // In some tests this may not be availible, ignore it then.
        if (mUiDispatcher != null) {
            final int h = getHeight();
            final int realHeight;
            // On a scalable display the ray is built against the physical height, not the laid-out
            // height.
            if (ScalableDisplayUtils.hasScalableDisplay(getContext())) {
                realHeight = (int)(h * ScalableDisplayUtils
                        .getPhysicalDisplayScaleFactor(getContext()));
            } else {
                realHeight = h;
            }

            camera.calculateHitRayScreen(event.getX(), event.getY(), realHeight, mRay);

            // find all
            IntersectionTester.findAllLeafIntersections(mRay,
                    mUiDispatcher.getUiRoot().getRoot(), mTmpHitNodeList,
                    IntersectionTester.SORT_NEAR_TO_FAR, true);

            // filter on z, quick and dirty solution.
            float lastZ = -Float.MAX_VALUE;
            // Keeps only the leading run of hits whose box-centre z does not fall. For example,
            // centres at z 1.0, 1.0, 0.5 give count 2, and the third hit is ignored.
            int count = 0;
            for (SceneNode node : mTmpHitNodeList) {
                AABB aabb = (AABB)node.getWorldBoundingVolume();
                float z = aabb.getCenter(mTmpPoint).z;
                if (z < lastZ) {
                    break;
                }
                count++;
                lastZ = z;
            }
            boolean hasHit = false;
            // The pair is a hit if any kept node passes info.mNode.isAncestor; with no kept nodes
            // it is not.
            for (int i = 0; i < count && !hasHit; i++) {
                SceneNode node = mTmpHitNodeList.get(i);
                hasHit = info.mNode.isAncestor(node);
            }

            mTmpHitNodeList.clear();
            return hasHit;
        } else {
            // Without a dispatcher there is no scene root to test against, so every pair counts as
            // hit.
            return true;
        }
    }

    private ViewInfo get(View view) {
        for (ViewInfo info : mViewInfo) {
            // Matches by reference, not by equals.
            if (info.mView == view) {
                return info;
            }
        }
        return null;
    }

    public void setScalableScenicView(ScalableScenicView view) {
        mScalableScenicView = view;
    }

    private static class ViewInfo {
        private View mView;
        private SceneNode mNode;
    }
}
