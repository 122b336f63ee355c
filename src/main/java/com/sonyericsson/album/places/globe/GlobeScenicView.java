package com.sonyericsson.album.places.globe;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;
import com.sonyericsson.scenic.system.helpers.ScenicView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class is what control the globe. Responsible for drawing the globe and be able to respond to user
 * interaction.
 */
public class GlobeScenicView extends ScenicView implements View.OnTouchListener {

    private GlobeApp mGlobeApp;
    /**
     * Set from the constructors through saveAttributeSet, because nothing may run before
     * super(...). It holds the last attribute set passed in.
     */
    private static AttributeSet sAttributeSet;

    /**
     * Starts true so the first of surfaceCreated, onSurfaceCreated or onResume calls
     * super.onResume. The flag makes each resume and pause below happen once per transition.
     */
    private boolean mIsPaused = true;

    /**
     * Constructor of the {@link GlobeScenicView}.
     *
     * @param activity Activity that the globe will run in.
     */
    public GlobeScenicView(Activity activity) {
        super(activity);
        // Only this constructor registers the view as its own touch listener.
        setOnTouchListener(this);
    }

    /**
     * Constructor of the {@link GlobeScenicView}.
     *
     * @param context {@link Context} that the globe will run in.
     * @param attrs Specifies the {@link AttributeSet}.
     */
    public GlobeScenicView(Context context, AttributeSet attrs) {
        super(context, saveAttributeSet(attrs));
    }

    /**
     * Constructor of the {@link GlobeScenicView}.
     *
     * @param context {@link Context} that the globe will run in.
     * @param attrs Specifies the {@link AttributeSet}.
     * @param defStyle The default style.
     */
    public GlobeScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, saveAttributeSet(attrs), defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Create a common config chooser for scenic.
     *
     * @return a chooser that is common for all scenic based apps.
     */
    @Override
    protected ScenicEGLConfigChooser createEGLConfigChooser() {
        return new ScenicEGLConfigChooser(5, 6, 5, 0, 16, 8, 0, 0);
    }

    /**
     * Create the globe application.
     *
     * @return the scenic application running the globe.
     */
    @Override
    protected ScenicApp createScenicApplication(final ScenicGLSurfaceView glSurfaceView) {
        mGlobeApp = new GlobeApp((Activity)getContext(), glSurfaceView);
        return mGlobeApp;
    }

    /**
     * Called when the size of the {@link GlobeScenicView} has been changed.
     *
     * @param w The new width of the GlobeScenicView.
     * @param h The new height of the GlobeScenicView.
     * @param oldw The old width of the GlobeScenicView.
     * @param oldh The old height of the GlobeScenicView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mGlobeApp is set in createScenicApplication; this relies on that having run before the
        // first size change.
        mGlobeApp.onSizeChanged(w, h, oldw, oldh);
    }

    private static AttributeSet saveAttributeSet(AttributeSet attributeSet) {
        sAttributeSet = attributeSet;
        return sAttributeSet;
    }

    /**
     * Notify the scenic view that back has been pressed.
     *
     * @return True if the back action is handled, otherwise false.
     */
    public boolean onBackPressed() {
        return mGlobeApp.onBackPressed();
    }

    /**
     * Handles touch events to the Globe.
     *
     * @param v The view.
     * @param event The touch event.
     * @return True if the event is consumed, else false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches that arrive before the app exists are not consumed.
        return mGlobeApp != null && mGlobeApp.onTouch(v, event);
    }

    /**
     * Gets the BillboardManager from GlobeApp.
     *
     * @return The BillboardManager if existing else null.
     */
    public BillboardManager getBillboardManager() {
        return mGlobeApp != null ? mGlobeApp.getBillboardManager() : null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        // An invalid surface skips the superclass surface setup, yet the engine is still resumed
        // below.
        if (surface != null && surface.isValid()) {
            super.surfaceCreated(holder);
        } else {
            Logger.i("Non valid surface - ignoring surfaceCreated");
        }

        // Resume the engine if it is still paused.
        if (mIsPaused) {
            super.onResume();
            mIsPaused = false;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // Resume the engine if it is still paused.
        if (mIsPaused) {
            super.onResume();
            mIsPaused = false;
        }
    }

    @Override
    public void onResume() {
        if (mIsPaused) {
            super.onResume();
            mIsPaused = false;
        }
    }

    /**
     * Pausing is deferred: surfaceDestroyed, onStop or destroy pause the engine instead, so it
     * keeps running while the surface exists.
     */
    @Override
    public void onPause() {
        // Delay the call to onPause.
        // When the surface is destroyed, it will be called.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The engine is paused before the superclass tears the surface down.
        if (!mIsPaused) {
            super.onPause();
            mIsPaused = true;
        }
        super.surfaceDestroyed(holder);
    }

    /**
     * Notification that the host activity has been stopped.
     */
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
}
