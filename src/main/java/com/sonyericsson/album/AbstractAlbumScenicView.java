package com.sonyericsson.album;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import java.lang.ref.WeakReference;

/**
 * This class is a ScenicGLSurfaceView that will be used for
 * integration between Scenic and Android UI.
 */
public abstract class AbstractAlbumScenicView extends ScalableScenicView implements View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Volatile so the factory assigned during config chooser creation is visible to readers on
     * other threads.
     */
    protected volatile EGLContextManagingFactory mEglContextManager;

    private static final int MIN_FRAME_UPDATE_INTERVAL = 2;
    private UiDispatcher mUiDispatcher;
    /**
     * Holds null until setActivity is called; getFocusedRect throws until then.
     */
    private WeakReference<Activity> mWeakActivity = new WeakReference<>(null);

    public AbstractAlbumScenicView(Context context) {
        super(context);
    }

    public AbstractAlbumScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractAlbumScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        setMinUpdateIntervalOnDirty(MIN_FRAME_UPDATE_INTERVAL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScenicApp app = getApp();
        if (app == null) {
            return;
        }
        if (app instanceof AbstractAlbumScenicApp) {
            AbstractAlbumScenicApp albumApp = (AbstractAlbumScenicApp) app;
            albumApp.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Destroys and nulls the dispatcher, so onTouch and onHoverEvent return false afterwards.
     */
    @Override
    public void destroy() {
        super.destroy();
        setOnFocusChangeListener(null);
        super.onDetachedFromWindow();
        setOnTouchListener(null);
        mUiDispatcher.destroy();
        mUiDispatcher = null;
    }

    /**
     * Throws IllegalStateException if setActivity was never called or the activity has been
     * collected.
     */
    @Override
    public void getFocusedRect(Rect r) {
        super.getFocusedRect(r);
        Activity activity = mWeakActivity.get();
        if (null == activity) {
            throw new IllegalStateException("Already the activity is destroyed");
        }
        Context appContext = this.getContext();
        // The navigation bar is deducted only when the rect is wider than tall. For a rect of
        // 0,0,1920,1080 it is deducted; for 0,0,1080,1920 it is not.
        float bottomBar = (r.right > r.bottom) ? BarUtils.getNavigationbarHeightPortrait(activity) : 0;
        // The top is pushed below the status bar and action bar; the bottom is raised above the
        // info bar and, when applicable, the navigation bar.
        r.top += BarUtils.getStatusBarHeight(activity) + BarUtils.getActionBarHeight();
        r.bottom -= appContext.getResources().getDimension(R.dimen.action_layer_short_info_bar_height) + bottomBar;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        // A null or invalid surface is logged and skipped rather than passed to the superclass.
        if ((surface != null) && surface.isValid()) {
            super.surfaceCreated(holder);
        } else {
            Logger.i("Non valid surface - ignoring surfaceCreated");
        }
    }

    /**
     * Forwards the MotionEvent to ScenicViews UiDispatcher.
     *
     * @param v any view object (ignored).
     * @param event the MotionEvent to be relayed.
     *
     * @return true if the touch is handled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Null before createScenicApplication and after destroy.
        if (mUiDispatcher == null) {
            return false;
        }

        boolean handled = false;
        // An IllegalArgumentException from the dispatcher is logged and the touch is reported as
        // unhandled.
        try {
            handled = mUiDispatcher.onTouch(v, event);
        } catch (IllegalArgumentException e) {
            Logger.e(" MotionEvent  " + event + " caused  exception ", e);
        }

        return handled;
    }

    /**
     * Set the Activity of which this ScenicView is used.
     * This method must be invoked on Main Thread.
     * @param activity the Main Activity of ScenicView
     */
    @MainThread
    public void setActivity(@NonNull Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    /**
     * Chooses window draw configurations.
     *
     * Also calls the factory method overriding {@link #setEGLContextFactory()}.
     */
    @Override
    protected ScenicEGLConfigChooser createEGLConfigChooser() {
        // The context factory is installed before the chooser is returned. Each
        // doCreateConfigChooser call builds a new chooser with the same parameters.
        setEGLContextFactory();
        return doCreateConfigChooser();
    }

    /**
     * Forwards the MotionEvent to Scenic UiDispatcher.
     *
     * @param event the MotionEvent to be relayed.
     *
     * @return true if the touch is handled.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (mUiDispatcher == null) {
            return false;
        }
        // Focus is updated before the event is dispatched.
        changeFocus(event);
        return mUiDispatcher.onHoverEvent(event);
    }

    /**
     * Creates an sets the context factory for EGL draw calls.
     */
    protected void setEGLContextFactory() {
        mEglContextManager = new EGLContextManagingFactory(doCreateConfigChooser());
        setEGLContextFactory(mEglContextManager);
    }

    protected void setupFocusListeners() {
        setOnFocusChangeListener(this);
        // Touch does not move focus to this view.
        setFocusableInTouchMode(false);
    }

    /**
     * Creates the new config chooser.
     */
    private ScenicEGLConfigChooser doCreateConfigChooser() {
        return new ScenicEGLConfigChooser(8, 8, 8, 0, 16, 8, 0, 0);
    }

    /**
     * Method used to create a Scenic application.
     */
    @Override
    protected ScenicApp createScenicApplication(ScenicGLSurfaceView view) {
        // Requires the view's context to be an AppCompatActivity; any other context throws
        // ClassCastException.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
        mUiDispatcher = new UiDispatcher(appCompatActivity, this);
        // Registered only after mUiDispatcher exists.
        setOnTouchListener(this);
        setupFocusListeners();
        LayoutSettings layoutSettings = new LayoutSettings(appCompatActivity);
        return createScenicAppInternal(appCompatActivity, mUiDispatcher, layoutSettings);
    }

    protected abstract ScenicApp createScenicAppInternal(AppCompatActivity appCompatActivity,
            UiDispatcher uiDispatcher, LayoutSettings layoutSettings);
}
