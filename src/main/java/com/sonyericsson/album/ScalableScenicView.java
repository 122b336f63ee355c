package com.sonyericsson.album;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.system.helpers.ScenicView;

/**
 * A ScenicView than scales touch events.
 */
public abstract class ScalableScenicView extends ScenicView {

    /**
     * Point of the last hover exit, in view coordinates. While TalkBack is on, the next DOWN and
     * UP are moved there. It is set by changeFocus and cleared on hover enter, after UP, and on
     * any other touch action.
     */
    private PointF mLastPosition;
    /**
     * Last measured size the buffer was fitted to. The buffer and the matrix are recomputed only
     * when this size changes.
     */
    private int mCurrentWidth, mCurrentHeight;
    private final TalkBackHelper mTalkBackHelper;
    private boolean mCurrentAccessibilityFocused;
    private final Rect mFocusedRectOffset = new Rect();
    private final AccessibilityDelegate mAccessibilityDelegate = new AccessibilityDelegate() {

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            onInitializeAccessibilityEvent(host, event);
        }
    };
    /**
     * Starts true so the first onResume or surfaceCreated resumes the parent once. Every path that
     * calls super.onResume or super.onPause checks and flips it, so neither runs twice in a row.
     */
    private boolean mIsPaused = true;
    /**
     * Null when there is no scalable display; events then pass through unscaled.
     */
    private Matrix mTouchTransformMatrix;

    /**
     * Constructs a {@code ScalableScenicView} based on the context or attributes and styles
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScalableScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTalkBackHelper = new TalkBackHelper(context);
        setAccessibilityDelegate(mAccessibilityDelegate);
    }

    /**
     * Constructs a {@code ScalableScenicView} based on the context or attributes and styles
     *
     * @param context
     * @param attrs
     */
    public ScalableScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTalkBackHelper = new TalkBackHelper(context);
        setAccessibilityDelegate(mAccessibilityDelegate);
    }

    /**
     * Constructs a {@code ScalableScenicView} based on the context or attributes and styles
     *
     * @param context
     */
    public ScalableScenicView(Context context) {
        super(context);
        mTalkBackHelper = new TalkBackHelper(context);
        setAccessibilityDelegate(mAccessibilityDelegate);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @CallSuper
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Force the resolution to be retrieved anew
        // the next time it is needed
        enforcePhysicalDisplaySize();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Force the resolution to be retrieved anew
        // the next time it is needed
        enforcePhysicalDisplaySize();
    }

    protected void enforcePhysicalDisplaySize() {
        if (ScalableDisplayUtils.hasScalableDisplay(getContext())) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (mCurrentWidth != width || mCurrentHeight != height) {
                mCurrentWidth = width;
                mCurrentHeight = height;
                // Example: measured 1080x1920 with factor 0.75 gives an 810x1440 buffer, with
                // fractions truncated by the cast. The matrix scales touch coordinates by the same
                // factor so they land in buffer space.
                final float physicalScaleFactor =
                        ScalableDisplayUtils.getPhysicalDisplayScaleFactor(getContext());
                final int physicalWidth = (int) (width * physicalScaleFactor);
                final int physicalHeight = (int) (height * physicalScaleFactor);
                getHolder().setFixedSize(physicalWidth, physicalHeight);
                if (mTouchTransformMatrix == null) {
                    mTouchTransformMatrix = new Matrix();
                }
                mTouchTransformMatrix.setScale(physicalScaleFactor, physicalScaleFactor);
            }
        } else {
            mTouchTransformMatrix = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Input marks the frame dirty so the engine redraws after user interaction.
        onUserOperated();
        if (mTalkBackHelper.isTalkBackEnabled()) {
            // getAction is not masked, so pointer down and up carrying an index fall to the
            // default branch and clear the saved position.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_DOWN:
                    if (mLastPosition != null) {
                        // The relocated event goes to super unscaled and is not recycled, since it
                        // belongs to the caller.
                        event.setLocation(mLastPosition.x, mLastPosition.y);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mLastPosition = null;
                        }
                        return super.dispatchTouchEvent(event);
                    }
                    break;
                default:
                    mLastPosition = null;
            }
        }
        // A scaled copy is dispatched and then recycled; the caller's event is left untouched.
        MotionEvent evt = createScaledMotionEvent(event);
        boolean ret = super.dispatchTouchEvent(evt);
        evt.recycle();
        return ret;

    }

    @Override
    public boolean dispatchHoverEvent(final MotionEvent event) {
        onUserOperated();
        MotionEvent evt = createScaledMotionEvent(event);
        boolean ret = super.dispatchHoverEvent(evt);
        evt.recycle();
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        onUserOperated();
        return super.dispatchKeyEvent(event);
    }

    private void onUserOperated() {
        ScenicEngine engine = getEngine();
        if (engine != null) {
            engine.setFrameDirty();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also resumes. onPause does nothing, so pausing happens only in onStop,
        // surfaceDestroyed and destroy.
        onResume();
    }

    @Override
    public void onResume() {
        if (mIsPaused) {
            super.onResume();
            mIsPaused = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pause here in case the view has not been paused yet;
        // the paused flag keeps it from pausing twice.
        if (!mIsPaused) {
            super.onPause();
            mIsPaused = true;
        }
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // A view paused when its surface went away starts again once the surface exists.
        if (mIsPaused) {
            super.onResume();
            mIsPaused = false;
        }
    }

    @Override
    public void onStop() {
        if (!mIsPaused) {
            super.onPause();
            mIsPaused = true;
        }
        super.onStop();
    }

    @Override
    public void destroy() {
        if (!mIsPaused) {
            super.onPause();
            mIsPaused = true;
        }
        super.destroy();
    }

    @Override
    public void onPause() {
        // Intentionally disabled, use onStop() instead.
    }

    /**
     * Creates a scaled Motion Event to compensate the scaling of the physical display.
     * @param event the event to be scaled
     * @return the scaled event. Must be released with recycle().
     */
    public MotionEvent createScaledMotionEvent(final MotionEvent event) {
        // obtain copies the event, so the transform never alters the caller's event.
        MotionEvent res = MotionEvent.obtain(event);
        if (mTouchTransformMatrix != null) {
            res.transform(mTouchTransformMatrix);
        }
        return res;
    }

    /**
     * Call only after true hover exit occurs and there is a hover focus event to be sent to inform
     * TalkBack that it should give hover focus to the view.
     * @param event the event that toggles the focus
     */
    public void changeFocus(final MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            mLastPosition = null;
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            mLastPosition = new PointF(event.getX(), event.getY());
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
        }
    }

    /**
     * Empty by default; subclasses override it to react to accessibility focus changes.
     */
    protected void onAccessibilityFocusChanged(boolean focused) {
    }

    public boolean hasAccessibilityFocused() {
        return mCurrentAccessibilityFocused;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The hook runs only when the focus flag changes, not on every node info request.
        if(mCurrentAccessibilityFocused != info.isAccessibilityFocused()) {
            mCurrentAccessibilityFocused = info.isAccessibilityFocused();
            onAccessibilityFocusChanged(mCurrentAccessibilityFocused);
        }
    }

    /**
     * Sets the rectangle used to offset the focused rectangle.
     * By using {@link View#setPadding(int, int, int, int)} on a ScalableScenicView,
     * the ScalableScenicView will not receive touch/hover events that are outside
     * the padded area. However, those events outside the padded area are needed for
     * touch exploration. Hence padding should not be used to get the padded area.
     * Use this method instead for getting the padded area.
     *
     * @param rect the rectangle to offset the focused rect with. Set to 0 for no offset.
     */
    public void setFocusedRectOffset(@NonNull final Rect rect) {
        mFocusedRectOffset.set(rect);
    }

    @Override
    public void getFocusedRect(final Rect focusedRect) {
        super.getFocusedRect(focusedRect);
        // Each offset edge is added to the matching edge. An offset of (10, 0, -10, 0) on a rect
        // spanning 0..100 gives 10..90.
        focusedRect.left += mFocusedRectOffset.left;
        focusedRect.top += mFocusedRectOffset.top;
        focusedRect.right += mFocusedRectOffset.right;
        focusedRect.bottom += mFocusedRectOffset.bottom;
    }
}
