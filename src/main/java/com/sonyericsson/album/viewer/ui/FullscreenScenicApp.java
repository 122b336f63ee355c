package com.sonyericsson.album.viewer.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.EGLContextProvider;
import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenFlags;
import com.sonyericsson.album.fullscreen.FullscreenInitProgress;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.system.ScenicApp;
import com.velnenor.picnic.ImageCache;

import java.util.EnumSet;

/**
 * Implementation of {@link ScenicApp} that handles
 * the combined View / Scenic 3D activity for the fullscreen view mode.
 */
public class FullscreenScenicApp implements ScenicApp, FullscreenInitProgress,
        DefaultStuff.OnDefaultStuffInitatedListener, View.OnFocusChangeListener,
        AccessibilityFocusable {

    /**
     * Tag under which each rendered frame is reported to StartupLog.
     */
    private static final String STARTUP_TAG = "Fullscreen";
    private final Activity mActivity;
    private ResourceLibrary mResourceLibrary;
    private ItemAdapter mAdapter;
    private int mStartIndex;
    private FullscreenViewer mFullScreenViewer;
    private UiItemRequester mUiItemRequester;
    private DefaultStuff mDefaultStuff;
    private FullscreenListener mListener;
    private DrmListener mDrmListener;
    private ScenicEngine mEngine;
    private ImageCache mBitmapDecoder;
    private EGLContextProvider mEglContextProvider;
    private boolean mHasAccessibilityFocus;

    /**
     * Creates a new fullscreen scenic application
     * @param activity Associated activity.
     * @param eglContextProvider EGL context handler.
     */
    public FullscreenScenicApp(Activity activity, EGLContextProvider eglContextProvider) {
        // Nothing is built here; the viewer and helpers exist only after init.
        mActivity = activity;
        mEglContextProvider = eglContextProvider;
    }

    @Override
    public void init(ScenicEngine engine) {
        mEngine = engine;

        mBitmapDecoder = AlbumCache.getInstance(mActivity);

        // Load required resources, these will be available for all parts.
        mResourceLibrary = new ResourceLibrary(mActivity);
        mResourceLibrary.importScenicx(R.xml.scenic_common_res);
        mResourceLibrary.importScenicx(R.xml.scenic_screen_dependent_res);

        // create some stuff
        mFullScreenViewer = new FullscreenViewer();
        // The listeners are copied into the viewer only here, so setFullscreenChangedListener and
        // setDrmListener must be called before init to take effect.
        mFullScreenViewer.setFullscreenChangedListener(mListener);
        mFullScreenViewer.setDrmListener(mDrmListener);

        LayoutSettings layout = new LayoutSettings(mActivity);
        mUiItemRequester = new UiItemRequester(mActivity, layout);
        mUiItemRequester.setScenicEngine(mEngine);
        // Passing this registers onDefaultStuffInitiated as the callback that finishes viewer
        // setup.
        mDefaultStuff = new DefaultStuff(mActivity, mResourceLibrary, mEngine, layout, this,
                mUiItemRequester);
        mDefaultStuff.setEGLContextProvider(mEglContextProvider);
    }

    /**
     * Starts slideshow in fullscreen mode.
     * @param view Calling view.
     */
    public void startFullScreenSlideshow(View view) {
        // The application object must implement PlayOnManagerFactoryInterface, or getPlayOnManager
        // throws ClassCastException.
        mFullScreenViewer.startSlideShow(getPlayOnManager().createPlayOnSlideShowCondition(), view);
    }

    private PlayOnManagerInterface getPlayOnManager() {
        return ((PlayOnManagerFactoryInterface)mActivity
                .getApplication()).getPlayOnManager();
    }

    @Override
    public void reinit(boolean hasContext) {
        if (mDefaultStuff != null) {
            // Settings are reloaded from resources first, and only then overwritten with the
            // current surface and camera sizes.
            mDefaultStuff.reinit();
            mDefaultStuff.mLayoutSettings.reloadSettingsFromResources();
            updateLayoutSettings();
        }
        if (mUiItemRequester != null) {
            mUiItemRequester.reInit();
        }
        if (mFullScreenViewer != null) {
            // Called on every surface change, with or without a new context.
            mFullScreenViewer.surfaceChanged(hasContext);
            if (hasContext) {
                // Reinit needs a new GL context, do not
                // do it for a simple surface change.
                mFullScreenViewer.reInit();
            }
        }
    }

    @Override
    public void destroy() {
        // costly stuff that must be released first
        if (mUiItemRequester != null) {
            mUiItemRequester.destroy();
            mUiItemRequester = null;
        }
        // The viewer is detached from the scene and its listeners cleared before it is destroyed.
        // The field is not nulled.
        if (mFullScreenViewer != null) {
            mFullScreenViewer.detachFromScene(mEngine.getRoot());
            mFullScreenViewer.setFullscreenChangedListener(null);
            mFullScreenViewer.setDrmListener(null);
            mFullScreenViewer.destroy();
        }
        if (mBitmapDecoder != null) {
            mBitmapDecoder.close();
            // A null decoder also makes a later onFullScreenInitiated do nothing.
            mBitmapDecoder = null;
        }
        if (mDefaultStuff != null) {
            mDefaultStuff.destroy();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        if (mFullScreenViewer != null) {
            mFullScreenViewer.pause();
        }
        if (mDefaultStuff != null) {
            mDefaultStuff.onPause();
        }
        if (mUiItemRequester != null) {
            mUiItemRequester.pause();
        }
    }

    @Override
    public void update(long gameTime, float signalSinceLastUpdate) {
        StartupLog.onFrame(STARTUP_TAG);
        if (mFullScreenViewer != null) {
            mFullScreenViewer.update();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (mFullScreenViewer != null) {
            // Focus changes that arrive before attaching are dropped, not stored.
            if (mFullScreenViewer.isAttached()) {
                mFullScreenViewer.setFocused(hasFocus);
            }
        }
    }

    @Override
    public void setAccessibilityFocused(boolean hasFocus) {
        // Stored so that onFullScreenInitiated can apply it if the viewer is not attached yet.
        mHasAccessibilityFocus = hasFocus;
        if (mFullScreenViewer != null) {
            if (mFullScreenViewer.isAttached()) {
                mFullScreenViewer.setAccessibilityFocused(hasFocus);
            }
        }
    }

    /**
     * Called when a touch event happens, used by the viewer.
     * @param event The event.
     * @return True if the event was handled, false if not.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (mFullScreenViewer != null) {
            return mFullScreenViewer.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Called when a hover event happens, used by the viewer.
     * @param event The event.
     * @return True if the event was handled, false if not.
     */
    public boolean onHoverEvent(MotionEvent event) {
        if (mFullScreenViewer != null) {
            return mFullScreenViewer.dispatchHoverEvent(event);
        }
        return false;
    }

    /**
     * Sets the adapter used in fullscreen mode to browse for items.
     * @param adapter
     * @param index
     */
    public void setAdapter(ItemAdapter adapter, int index) {
        this.mAdapter = adapter;
        this.mStartIndex = index;
    }

    /**
     * Sets the {@link FullscreenListener} in this activity.
     * @param listener Fullscreen listener.
     */
    public void setFullscreenChangedListener(FullscreenListener listener) {
        this.mListener = listener;
    }

    /**
     * Sets the {@link DrmListener} in this activity.
     * @param drmListener DRM listener.
     */
    public void setDrmListener(DrmListener drmListener) {
        this.mDrmListener = drmListener;
    }

    /**
     * Propagates the key event to the {@link FullscreenViewer}.
     * @param keyCode Event key code.
     * @param event Event.
     * @return True if event was handled, false if not.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFullScreenViewer != null) {
            return mFullScreenViewer.onKeyDown(keyCode);
        }
        return false;
    }

    /**
     * Propagates the key event to the {@link FullscreenViewer}.
     * @param keyCode Event key code.
     * @param event Event.
     * @return True if event was handled, false if not.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFullScreenViewer != null) {
            return mFullScreenViewer.onKeyUp(keyCode);
        }
        return false;
    }

    @Override
    public void onFullScreenInitiated() {
        if (mBitmapDecoder != null) {
            // The adapter and start index set by setAdapter are read here, so setAdapter must come
            // first. Preparing has to precede attaching.
            mFullScreenViewer.prepareAttaching(mAdapter, mStartIndex);
            mFullScreenViewer.attachToScene(mEngine.getRoot(),
                    EnumSet.of(FullscreenFlags.INTRO_FADE));
            // Replays accessibility focus that may have been set before the viewer was attached.
            mFullScreenViewer.setAccessibilityFocused(mHasAccessibilityFocus);
            updateLayoutSettings();
        }
    }

    public FullscreenViewer getFullscreenViewer() {
        return mFullScreenViewer;
    }

    @Override
    public void onDefaultStuffInitiated() {
        // Requires init to have run, since mFullScreenViewer is created there.
        mFullScreenViewer.init(mActivity, mDefaultStuff, this);
    }

    /**
     * Sets the fullscreen into multiview display mode.
     */
    public void startMultiImage() {
        // This method and the other unguarded ones below throw NullPointerException if init has
        // not run.
        mFullScreenViewer.startMultiImageViewMode();
    }

    /**
     * Sets the fullscreen into selected image view mode.
     * @param selection Position in adapter for image.
     */
    public void startSelectedImageViewMode(int selection) {
        mFullScreenViewer.startSelectedImageViewMode(selection);
    }

    /**
     * Called when the back button was pressed.
     * @return True if the component consumed the call, false otherwise.
     */
    public boolean onBack() {
        if (mFullScreenViewer != null) {
            if (mFullScreenViewer.isInitiated()) {
                return mFullScreenViewer.onBack();
            }
        }
        return false;
    }

    /**
     * Gets the {@link AlbumItem} for the current viewed image.
     * @return The item.
     */
    public AlbumItem getAlbumItem() {
        if (mFullScreenViewer == null) {
            return null;
        }
        return mFullScreenViewer.getAlbumItem();
    }

    /**
     * Starts the manual burst selection.
     */
    public void startManualBurstViewMode() {
        mFullScreenViewer.startManualBurstViewMode();
    }

    /**
     * Checks if the fullscreen is currently being viewed.
     * @return True if yes, false if not.
     */
    public boolean isFullscreenAttached() {
        return mFullScreenViewer.isAttached();
    }

    /**
     * Gets the fullscreen item adapter currently in use.
     * @return The adapter.
     */
    public ItemAdapter getFullscreenItemAdapter() {
        return mFullScreenViewer.getFullscreenItemAdapter();
    }

    /**
     * Does nothing while the viewer has no camera.
     */
    private void updateLayoutSettings() {
        Camera camera = mFullScreenViewer.getCamera();
        if (camera == null) {
            return;
        }

        // Update the LayoutSettings with the surface dimensions
        LayoutSettings layout = mDefaultStuff.mLayoutSettings;
        int surfaceWidth = mEngine.getSurfaceWidth();
        int surfaceHeight = mEngine.getSurfaceHeight();
        Rectangle screenRect = new Rectangle();
        // Visible world size at a near depth of 1.0, passed with the pixel size so the layout can
        // convert between the two.
        camera.calcRectangleAtNearDepth(screenRect, 1.0f);
        layout.onUpdateSurfaceDimension(surfaceWidth, surfaceHeight,
                screenRect.getWidth(), screenRect.getHeight());
    }

    /**
     * Set the height of the actionlayer.
     * @param height The height of the actionlayer.
     */
    public void setActionLayerHeight(int height) {
        // The height is stored even when no viewer exists yet; mDefaultStuff must already exist.
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        layoutSettings.setActionLayerHeight(height);
        if (mFullScreenViewer != null) {
            mFullScreenViewer.onLayoutChanged(layoutSettings);
        }
    }

    /**
     * Call when The layout of the actionbar has changed.
     */
    public void onLayoutChanged() {
        // Skipped unless the viewer is attached. onFullScreenInitiated refreshes the layout when
        // it attaches.
        if (mFullScreenViewer != null && mFullScreenViewer.isAttached()) {
            LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
            mFullScreenViewer.onLayoutChanged(layoutSettings);
            mFullScreenViewer.updateDimension();
        }
    }
}
