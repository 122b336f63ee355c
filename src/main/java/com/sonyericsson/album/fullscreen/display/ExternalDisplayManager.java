/*
 * Decides whether the scene is drawn to a second display, and routes the app's scene-graph
 * rendering to match. Connection callbacks from VideoOutputHelper, the enabled flag and the pause
 * state all lead into updateDisplayState. It drops the secondary display when presenting is
 * disabled, the activity is in multi-window mode, or the display is about the same size as the
 * primary one, and then launches or dismisses an ExternalDisplayPresentation. Callers get one
 * GraphRenderer, a RendererSelector that forwards each call to the default renderer or the current
 * ExternalDisplayRenderer, as setActive decides. destroy clears the selector, so nothing that
 * reaches setActive may run after it.
 */
package com.sonyericsson.album.fullscreen.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.VideoOutputHelper;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.render.graph.GraphRenderer;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;

/**
 * Presents content on a connected external display and selects whether the default renderer or
 * the external display renderer is used for rendering.
 */
public class ExternalDisplayManager implements VideoOutputHelper.VideoOutputListener {

    /**
     * Allowed difference per dimension: the comparison is strict, so dimensions up to 9 px apart
     * count as equal.
     */
    private static final int MAX_DISPLAY_DIFF_PIXELS = 10;

    /**
     * Callers keep this one object across connects and disconnects; only its forwarding target
     * changes.
     */
    private RendererSelector mRenderer;
    private ExternalDisplayPresentation mExternalDisplayPresentation;
    private final DefaultStuff mDefaultStuff;
    private final VideoOutputHelper mVideoOutputHelper;
    private ExternalDisplayRenderer mExternalDisplayRenderer;
    /**
     * True only after a presentation was shown without error, so repeated updates do not launch it
     * again.
     */
    private boolean mIsActive;
    private boolean mExternalDisplayEnabled;
    private boolean mIsPaused;

    private final GraphRenderer mDefaultRenderer = new DefaultRenderer();
    private DisplayInfo mDisplayInfo;
    private boolean mExternalDisplayConnected;
    /**
     * Remembered here because setCamera may arrive before any external renderer exists to receive
     * it.
     */
    private Camera mCamera;
    private RendererSelector.CameraChangeListener mCameraChangeListener;
    private Activity mActivity;

    /**
     * Creates the display manager.
     * @param activity The parent Activity.
     * @param defaultStuff Some default stuff.
     */
    public ExternalDisplayManager(Activity activity, DefaultStuff defaultStuff) {
        mActivity = activity;
        mDefaultStuff = defaultStuff;

        mDisplayInfo = new DisplayInfo(mDefaultStuff.mAndroidContext);
        Context appContext = mDefaultStuff.mAndroidContext.getApplicationContext();
        mVideoOutputHelper = new VideoOutputHelper(appContext, this);
        // Seeds the connection flag so the first updateDisplayState does not have to wait for a
        // callback.
        mExternalDisplayConnected = mVideoOutputHelper.isConnected();
        mRenderer = new RendererSelector(mDefaultRenderer);
        mCameraChangeListener = new RendererSelector.CameraChangeListener() {
            @Override
            public void onCameraChanged(Camera camera) {
                mCamera = camera;
            }
        };
        mRenderer.setCameraListener(mCameraChangeListener);

        // mExternalDisplayEnabled is still false here, so this call only passes a null display to
        // mDisplayInfo and never launches a presentation.
        updateDisplayState();
    }

    /**
     * Set if an external Display should be presented on if available.
     * @param enabled Should an external display be presented on.
     */
    public void setExternalDisplayEnabled(boolean enabled) {
        mExternalDisplayEnabled = enabled;
        updateDisplayState();
    }

    /**
     * Get information about connected Displays.
     * @return {@link DisplayInfo}
     */
    public DisplayInfo getDisplayInfo() {
        return mDisplayInfo;
    }

    /**
     * Resume external display.
     */
    public void resume() {
        // The guard skips redundant updates when resume is called twice in a row.
        if (mIsPaused) {
            mIsPaused = false;
            updateDisplayState();
        }
    }

    /**
     * Pause external display.
     */
    public void pause() {
        if (!mIsPaused) {
            mIsPaused = true;
            updateDisplayState();
        }
    }

    /**
     * Clears any external dependencies.
     */
    public void destroy() {
        // Callbacks stop first so no update can relaunch anything; setActive(false) switches
        // routing back to the default renderer before the presentation and its renderer are
        // dropped.
        mVideoOutputHelper.destroy();
        mDisplayInfo.setSecondaryDisplay(null, false);
        setActive(false);
        dismissExternalDisplayPresentation();
        mRenderer.setCameraListener(null);
        mRenderer.setExternalDisplayRenderer(null);
        mRenderer = null;
        Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Display manager destroyed.");
    }

    /**
     * @see VideoOutputHelper.VideoOutputListener
     */
    @Override
    public void onVideoOutputChanged(boolean connected) {
        mExternalDisplayConnected = connected;
        updateDisplayState();
    }

    /**
     * Get the renderer instance that this class uses for all rendering.
     * @return the {@link GraphRenderer}
     */
    public GraphRenderer createRenderer() {
        // Returns the same selector on every call, not a new renderer; it returns null after
        // destroy.
        return mRenderer;
    }

    private void updateDisplayState() {
        Display secondaryDisplay = mVideoOutputHelper.getDisplay();
        if (secondaryDisplay != null) {
            // For example, with presenting enabled but the activity in multi-window mode, the
            // display is treated as absent, so an active presentation is dismissed below.
            if (!mExternalDisplayEnabled || MultiWindowUtil.isInMultiWindowMode(mActivity)
                    || !isSecondaryDisplaySuitableForPresentation(secondaryDisplay)) {
                secondaryDisplay = null;
            }
        }
        // The connection flag is passed apart from the possibly filtered display, so "connected"
        // and "no usable display" can be reported together.
        mDisplayInfo.setSecondaryDisplay(secondaryDisplay, mExternalDisplayConnected);

        // All four conditions must hold; for example, pausing alone makes this false and dismisses
        // a running presentation.
        boolean shouldBeActive = mExternalDisplayEnabled && mExternalDisplayConnected
                && secondaryDisplay != null && !mIsPaused;
        // Only transitions act. A failed launch leaves mIsActive false, so the next update tries
        // again.
        if (shouldBeActive && !mIsActive) {
            if (launchExternalDisplayPresentation()) {
                setActive(true);
                Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Display presentation launched.");
            }
        } else if (!shouldBeActive && mIsActive) {
            dismissExternalDisplayPresentation();
            setActive(false);
        }
    }

    private boolean isSecondaryDisplaySuitableForPresentation(Display secondaryDisplay) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size without subtracting system decorations, so it
        // matches how the primary size is compared.
        secondaryDisplay.getRealMetrics(metrics);
        // A display that nearly matches the primary in either orientation is rejected. A primary
        // of 1080x1920 against an external 1920x1080 gives altOrientation true, so it is
        // unsuitable; 3840x2160 is suitable.
        return !isSimilarSize(mDisplayInfo.getPrimaryDisplaySize(),
                new Point(metrics.widthPixels, metrics.heightPixels));
    }

    private boolean isSimilarSize(Point s1, Point s2) {
        boolean sameOrientation = isSimilarDisplayDimension(s1.x, s2.x)
                && isSimilarDisplayDimension(s1.y, s2.y);
        boolean altOrientation = isSimilarDisplayDimension(s1.x, s2.y)
                && isSimilarDisplayDimension(s1.y, s2.x);
        return sameOrientation || altOrientation;
    }

    private boolean isSimilarDisplayDimension(int dim1, int dim2) {
        return Math.abs(dim1 - dim2) < MAX_DISPLAY_DIFF_PIXELS;
    }

    private boolean launchExternalDisplayPresentation() {
        // Removes any leftover presentation before building a new one.
        dismissExternalDisplayPresentation();

        if (!mDisplayInfo.hasSecondaryDisplay() || mDisplayInfo.getSecondaryDisplay() == null) {
            return false;
        }

        mExternalDisplayRenderer = new ExternalDisplayRenderer();
        // The renderer must be in the selector before setActive(true) switches routing; otherwise
        // traverse and render would call through a null reference.
        mRenderer.setExternalDisplayRenderer(mExternalDisplayRenderer);

        // Passes on the camera recorded from earlier setCamera calls, which this new renderer did
        // not receive.
        mExternalDisplayRenderer.setCamera(mCamera);

        mExternalDisplayPresentation = new ExternalDisplayPresentation(
                mDisplayInfo.getSecondaryDisplay(), mDefaultStuff, mExternalDisplayRenderer);
        // Showing the presentation runs its onCreate, which builds the view bound to the renderer.
        return showExternalDisplayPresentation();
    }

    /**
     * Only this manager's renderer reference is cleared; the selector keeps the old one until the
     * next launch replaces it or destroy clears it.
     */
    private void dismissExternalDisplayPresentation() {
        if (mExternalDisplayPresentation != null) {
            mExternalDisplayPresentation.dismiss();
            mExternalDisplayPresentation = null;
            mExternalDisplayRenderer = null;
        }
    }

    private void hideExternalDisplayPresentation() {
        if (mExternalDisplayPresentation != null) {
            mExternalDisplayPresentation.hide();
        }
    }

    private boolean showExternalDisplayPresentation() {
        if (mExternalDisplayPresentation != null) {
            try {
                mExternalDisplayPresentation.show();
            } catch (WindowManager.InvalidDisplayException exception) {
                Logger.w("Could not show a presentation. " + exception.getMessage());
                dismissExternalDisplayPresentation();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the manager's flag and the selector's routing in step; every activation change goes
     * through here.
     */
    private void setActive(boolean active) {
        mIsActive = active;
        mRenderer.setExternalRendererActive(mIsActive);
    }

    /**
     * Forwards every GraphRenderer call to either the default or the external renderer. setCamera
     * is the exception: it reaches both, plus the listener.
     */
    private static class RendererSelector implements GraphRenderer {
        private final GraphRenderer mDefaultRenderer;
        private ExternalDisplayRenderer mExternalDisplayRenderer;
        private boolean mIsExternalRendererActive;
        private CameraChangeListener mListener;

        interface CameraChangeListener {
            void onCameraChanged(Camera camera);
        }

        RendererSelector(GraphRenderer defaultRenderer) {
            mDefaultRenderer = defaultRenderer;
        }

        @Override
        public void traverse(TraverseContext context) {
            // Active is set only after an external renderer has been installed, so this branch has
            // a non-null target.
            if (mIsExternalRendererActive) {
                mExternalDisplayRenderer.traverse(context);
            } else {
                mDefaultRenderer.traverse(context);
            }
        }

        @Override
        public void setCamera(Camera camera) {
            // The listener runs first, so the manager records the camera even when no external
            // renderer exists yet.
            if (mListener != null) {
                mListener.onCameraChanged(camera);
            }
            if (mExternalDisplayRenderer != null) {
                mExternalDisplayRenderer.setCamera(camera);
            }
            // The default renderer always gets the camera, so switching back to it keeps the
            // current view.
            mDefaultRenderer.setCamera(camera);
        }

        @Override
        public void render(RenderContext context) {
            if (mIsExternalRendererActive) {
                mExternalDisplayRenderer.render(context);
            } else {
                mDefaultRenderer.render(context);
            }
        }

        @Override
        public void preProcess(RenderContext context) {
            if (mIsExternalRendererActive) {
                mExternalDisplayRenderer.preProcess(context);
            } else {
                mDefaultRenderer.preProcess(context);
            }
        }

        @Override
        public int getTypeField() {
            // Type and camera come from whichever renderer is currently active, matching the
            // routing of traverse and render.
            return mIsExternalRendererActive ? mExternalDisplayRenderer.getTypeField()
                    : mDefaultRenderer.getTypeField();
        }

        @Override
        public Camera getCamera() {
            return mIsExternalRendererActive ? mExternalDisplayRenderer.getCamera()
                    : mDefaultRenderer.getCamera();
        }

        void setExternalDisplayRenderer(ExternalDisplayRenderer externalDisplayRenderer) {
            mExternalDisplayRenderer = externalDisplayRenderer;
        }

        void setCameraListener(CameraChangeListener listener) {
            mListener = listener;
        }

        void setExternalRendererActive(boolean active) {
            mIsExternalRendererActive = active;
        }
    }

    private void switchExternalDisplayItem(AlbumItem item) {
    }

    public void reinit() {
    }
}
