package com.sonyericsson.album.viewer.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.album.EGLContextManagingFactory;
import com.sonyericsson.album.ScalableScenicView;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;

/**
 * Implementation of {@link ScalableScenicView} that handles the combined View
 * / Scenic 3D application for the fullscreen view mode.
 */
public class FullscreenScenicView extends ScalableScenicView {

    /**
     * Written on the config-chooser path and read when the app is created; volatile makes the
     * written reference visible to other threads.
     */
    protected volatile EGLContextManagingFactory mEglContextManager;
    private FullscreenScenicApp mFullScreenScenicApp;

    /**
     * Creates a scenic view.
     * 
     * @param context Context.
     */
    public FullscreenScenicView(Context context) {
        super(context);
    }

    /**
     * Creates a scenic view.
     * 
     * @param context Context.
     * @param attrs Attributes calling with the view.
     */
    public FullscreenScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a scenic view.
     * 
     * @param context Context.
     * @param attrs Attributes calling with the view.
     * @param defStyle Style id for the view.
     */
    public FullscreenScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Installs the context factory as a side effect, so mEglContextManager is set before
     * createScenicApplication passes it to the app.
     */
    @Override
    protected ScenicEGLConfigChooser createEGLConfigChooser() {
        setEGLContextFactory();
        return doCreateConfigChooser();
    }

    protected void setEGLContextFactory() {
        // Uses the same chooser settings as the one returned, so the factory and the surface agree
        // on the config.
        mEglContextManager = new EGLContextManagingFactory(doCreateConfigChooser());
        setEGLContextFactory(mEglContextManager);
    }

    @Override
    protected ScenicApp createScenicApplication(final ScenicGLSurfaceView scenicView) {
        // One app per view; later calls return the same instance until destroy clears it.
        if (mFullScreenScenicApp != null) {
            return mFullScreenScenicApp;
        }

        // The context must be an Activity.
        Activity activity = (Activity)getContext();
        mFullScreenScenicApp = new FullscreenScenicApp(activity, mEglContextManager);
        setOnFocusChangeListener(mFullScreenScenicApp);
        return mFullScreenScenicApp;
    }

    @Override
    public void destroy() {
        // Destroy scenic application first.
        super.destroy();

        // No need to listen to the focus event anymore
        setOnFocusChangeListener(null);

        // Run the detach cleanup of the super class explicitly.
        super.onDetachedFromWindow();

        // Do not handle clicks during destroy
        mFullScreenScenicApp = null;
    }

    /**
     * To handle the onKeyDown event.
     * 
     * @param keyCode The keyCode.
     * @param event The KeyEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After destroy, or before the app exists, key events are reported as unhandled.
        if (mFullScreenScenicApp != null) {
            return mFullScreenScenicApp.onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    /**
     * To handle the onKeyUp event.
     * 
     * @param keyCode The keyCode.
     * @param event The KeyEvent.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFullScreenScenicApp != null) {
            return mFullScreenScenicApp.onKeyUp(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFullScreenScenicApp != null) {
            // Events the app does not handle fall through to the default view handling.
            if (mFullScreenScenicApp.onTouchEvent(event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (mFullScreenScenicApp == null) {
            return false;
        }
        // Focus is updated before the event reaches the app, even if the app does not handle it.
        changeFocus(event);
        return mFullScreenScenicApp.onHoverEvent(event);
    }

    @Override
    protected void onAccessibilityFocusChanged(boolean hasFocus) {
        super.onAccessibilityFocusChanged(hasFocus);
        if (mFullScreenScenicApp == null) {
            return;
        }
        mFullScreenScenicApp.setAccessibilityFocused(hasFocus);
    }

    /**
     * Sets the {@link ItemAdapter} of this view.
     * 
     * @param adapter Adapter for sending to fullscreen viewer.
     * @param index Index of item to set focus on.
     */
    public void setAdapter(ItemAdapter adapter, int index) {
        // This method and the other unguarded delegating methods below throw NullPointerException
        // before createScenicApplication or after destroy.
        mFullScreenScenicApp.setAdapter(adapter, index);
    }

    /**
     * Sets fullscreen changed listener of this view.
     * 
     * @param listener Full screen listener
     */
    public void setFullscreenChangedListener(FullscreenListener listener) {
        // Must be called before the app's init, which copies the listener into the viewer.
        mFullScreenScenicApp.setFullscreenChangedListener(listener);
    }

    /**
     * Sets drm listener of this view.
     * 
     * @param listener DRM listener.
     */
    public void setDrmListener(DrmListener listener) {
        // Same ordering rule as setFullscreenChangedListener.
        mFullScreenScenicApp.setDrmListener(listener);
    }

    /**
     * Starts the slideside show.
     * 
     * @param view
     */
    public void startSlideshow(final View view) {
        mFullScreenScenicApp.startFullScreenSlideshow(view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        // A missing or invalid surface never reaches the super class.
        if ((surface != null) && surface.isValid()) {
            super.surfaceCreated(holder);
        } else {
            // Only pass on valid surfaces to the super class.
            Logger.i("Non valid surface - ignoring surfaceCreated");
        }
    }

    public FullscreenViewer getFullscreenViewer() {
        return mFullScreenScenicApp.getFullscreenViewer();
    }

    private ScenicEGLConfigChooser doCreateConfigChooser() {
        return new ScenicEGLConfigChooser(8, 8, 8, 0, 16, 8, 0, 0);
    }

    /**
     * Switch to multi image mode in FSV.
     */
    public void startMultiImage() {
        mFullScreenScenicApp.startMultiImage();
    }

    /**
     * Switches to multi image mode in FSV with a image selected.
     * 
     * @param selection Image position at adapter.
     */
    public void startSelectedImageViewMode(final int selection) {
        mFullScreenScenicApp.startSelectedImageViewMode(selection);
    }

    /**
     * Called when back has been pressed.
     * 
     * @return True if the command was handled, false otherwise.
     */
    public boolean onBack() {
        return mFullScreenScenicApp.onBack();
    }

    /**
     * Get the AlbumItem that is focused in FSV.
     * 
     * @return The album item in focus.
     */
    public AlbumItem getAlbumItem() {
        return mFullScreenScenicApp.getAlbumItem();
    }

    /**
     * Start the manual selection mode for burst.
     */
    public void startManualBurstViewMode() {
        mFullScreenScenicApp.startManualBurstViewMode();
    }

    /**
     * Check if the Fullscreen view is attached.
     * 
     * @return True if attached, otherwise false
     */
    public boolean isFullscreenAttached() {
        return mFullScreenScenicApp.isFullscreenAttached();
    }

    /**
     * Returns the currently used ItemAdapter.
     * 
     * @return The {@link ItemAdapter}.
     */
    public ItemAdapter getFullscreenItemAdapter() {
        return mFullScreenScenicApp.getFullscreenItemAdapter();
    }

    /**
     * Set the height of the actionlayer.
     * 
     * @param height The height of the actionlayer.
     */
    public void setActionLayerHeight(int height) {
        mFullScreenScenicApp.setActionLayerHeight(height);
    }

    /**
     * Call when The layout of the actionbar has changed.
     */
    public void onLayoutChanged() {
        mFullScreenScenicApp.onLayoutChanged();
    }
}
