package com.sonyericsson.album;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;
import com.sonyericsson.scenic.system.helpers.ScenicView;

/**
 * The main application GLSurfaceView. This is a subclass to ScenicView that only
 * sets up and cleans up the application specific resources.
 */
public abstract class GenericAlbumScenicView extends ScenicView implements View.OnFocusChangeListener {

    /** GenericAlbumScenicApp */
    protected GenericAlbumScenicApp mGenericAlbumScenicApp;

    /**
     * Creates a new instance from normal code.
     *
     * @param context Context.
     */
    public GenericAlbumScenicView(Context context) {
        super(context);
    }

    /**
     * Creates a instance from XML document.
     *
     * @param context Context.
     * @param attrs XML attributes.
     */
    public GenericAlbumScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public GenericAlbumScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ScenicEGLConfigChooser createEGLConfigChooser() {
        return new ScenicEGLConfigChooser(8, 8, 8, 8, 16, 8, 0, 0);
    }

    /**
     * Initialize the focus listeners.
     */
    protected void setupFocusListeners() {
        // Focus changes on this view are forwarded to the app.
        setOnFocusChangeListener(this);
        // Touching the view does not give it focus.
        setFocusableInTouchMode(false);
    }

    /**
     * Stops the scenic app and dereference it. This should be called when app
     * is fully done with ScenicGLSurfaceView and before any other clean ups are
     * performed.
     */
    @Override
    public void destroy() {
        // The engine is stopped first. Only then are the focus listener and app reference dropped,
        // so no later focus event reaches a torn-down app.
        super.destroy();
        setOnFocusChangeListener(null);
        super.onDetachedFromWindow();
        mGenericAlbumScenicApp = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Events for other views, or arriving after destroy cleared the app, are ignored.
        if ((mGenericAlbumScenicApp != null) && (v == this)) {
            mGenericAlbumScenicApp.onFocusChanged(hasFocus);
        }
    }

    /**
     * Sets the {@link GenericAlbumScenicApp} used by this view.
     *
     * @param genericAlbumScenicApp New app.
     */
    protected void setGenericAlbumScenicApp(GenericAlbumScenicApp genericAlbumScenicApp) {
        mGenericAlbumScenicApp = genericAlbumScenicApp;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.KeyEvent.Callback#onKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an app the key is reported as unhandled, so it falls through to other handlers.
        return mGenericAlbumScenicApp != null && mGenericAlbumScenicApp.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sonyericsson.scenic.system.helpers.ScenicView#surfaceCreated
     * (android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Ignore surfaces that are missing or no longer valid.
        Surface surface = holder.getSurface();
        // An invalid surface never reaches ScenicView, so no GL setup is done for it.
        if (surface == null || !surface.isValid()) {
            Log.i("Album", "Non valid surface - ignoring surfaceCreated");
        } else {
            super.surfaceCreated(holder);
        }
    }

    /**
     * Create the scenic app to be used,
     *
     * @param glSurfaceView The GLSurfaceView that holds this application.
     * @return The app to use.
     */
    @Override
    protected abstract ScenicApp createScenicApplication(ScenicGLSurfaceView glSurfaceView);
}
