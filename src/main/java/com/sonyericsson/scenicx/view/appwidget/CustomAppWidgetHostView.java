/*
 * Extends the platform widget host view to trace its work in the debug log and to report content
 * updates. Nearly every override calls debugLogPrint, which names the running method from the
 * thread's stack trace, and then returns whatever the superclass gives; drawChild logs the child's
 * width and height instead. updateAppWidget is the only override that adds behavior: after the
 * superclass applies the new RemoteViews, it passes them, together with this view, to the one
 * listener set through setOnAppWidgetUpdatedListener.
 */
package com.sonyericsson.scenicx.view.appwidget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

/**
 * A custom implementation of {@link AppWidgetHostView}.
 */
public class CustomAppWidgetHostView extends AppWidgetHostView {

    public static final String TAG = "CustomAppWidgetHostView";

    /**
     * Holds at most one listener; a later set replaces it, and setting null stops notification,
     * since updateAppWidget checks for null before each call.
     */
    private OnAppWidgetUpdatedListener mOnAppWidgetUpdatedListener;

    public CustomAppWidgetHostView(Context context) {
        super(context);
        // Each constructor logs only once the superclass setup has finished.
        debugLogPrint();
    }

    public CustomAppWidgetHostView(Context context, int animationIn, int animationOut) {
        super(context, animationIn, animationOut);
        debugLogPrint();
    }

    public void setOnAppWidgetUpdatedListener(OnAppWidgetUpdatedListener listener) {
        mOnAppWidgetUpdatedListener = listener;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Runs for each child on every draw pass, so this line can be frequent; it reports size
        // rather than the caller's name.
        Log.d(TAG, "drawChild. width/height = "
                + child.getWidth() + "/" + child.getHeight());
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        Log.d(TAG, "updateWidget with RemoteViews: " + remoteViews);
        // Super runs first so the listener sees the view after the new RemoteViews have been
        // applied to it.
        super.updateAppWidget(remoteViews);
        if (mOnAppWidgetUpdatedListener != null) {
            mOnAppWidgetUpdatedListener.onAppWidgetUpdate(this, remoteViews);
        }
    }

    // Logs the name of the method that called this one.
    private void debugLogPrint() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame is read at a fixed depth of 3, so this helper must be called directly from the
        // method whose name should appear; calling it through another helper shifts the frame and
        // logs the wrong name.
        Log.d(TAG, "In " + stackTrace[3].getMethodName());
    }

    @Override
    public void setAppWidget(int appWidgetId, AppWidgetProviderInfo info) {
        debugLogPrint();
        // Reached from CustomAppWidgetHost.onCreateView, so every created view logs here before
        // its id and provider info are stored.
        super.setAppWidget(appWidgetId, info);
    }

    @Override
    public int getAppWidgetId() {
        debugLogPrint();
        return super.getAppWidgetId();
    }

    @Override
    public AppWidgetProviderInfo getAppWidgetInfo() {
        debugLogPrint();
        return super.getAppWidgetInfo();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        debugLogPrint();
        super.dispatchSaveInstanceState(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        debugLogPrint();
        super.dispatchRestoreInstanceState(container);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        debugLogPrint();
        return super.generateLayoutParams(attrs);
    }

    @Override
    protected void prepareView(View view) {
        debugLogPrint();
        super.prepareView(view);
    }

    @Override
    protected View getDefaultView() {
        debugLogPrint();
        return super.getDefaultView();
    }

    @Override
    protected View getErrorView() {
        debugLogPrint();
        return super.getErrorView();
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        debugLogPrint();
        super.setForegroundGravity(foregroundGravity);
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        debugLogPrint();
        return super.verifyDrawable(dr);
    }

    @Override
    protected void drawableStateChanged() {
        debugLogPrint();
        super.drawableStateChanged();
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        debugLogPrint();
        return super.generateDefaultLayoutParams();
    }

    @Override
    public void setForeground(Drawable drawable) {
        debugLogPrint();
        super.setForeground(drawable);
    }

    @Override
    public Drawable getForeground() {
        debugLogPrint();
        return super.getForeground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure, layout and draw overrides log on every pass, which makes them the busiest trace
        // lines of the view.
        debugLogPrint();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        debugLogPrint();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        debugLogPrint();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void draw(Canvas canvas) {
        debugLogPrint();
        super.draw(canvas);
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        debugLogPrint();
        return super.gatherTransparentRegion(region);
    }

    @Override
    public void setMeasureAllChildren(boolean flag) {
        debugLogPrint();
        super.setMeasureAllChildren(flag);
    }

    @Override
    public boolean getConsiderGoneChildrenWhenMeasuring() {
        debugLogPrint();
        return super.getConsiderGoneChildrenWhenMeasuring();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Overrides that return a value hand back the superclass result unchanged, so tracing
        // never alters layout params or their checks.
        debugLogPrint();
        return super.checkLayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        debugLogPrint();
        return super.generateLayoutParams(p);
    }

    /**
     * A listener for handling updates of an AppWidget. The method called when an
     * AppWidget has been updated with new {@link RemoteViews}.
     */
    public interface OnAppWidgetUpdatedListener {
        /**
         * The view is passed along with its RemoteViews so that one listener set on many views can
         * tell which widget changed.
         */
        void onAppWidgetUpdate(CustomAppWidgetHostView appWidgetView,
                RemoteViews remoteViews);
    }
}
