package com.sonyericsson.album;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sonyericsson.album.background.BackgroundManager;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.view.AlbumView;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 *
 * Generic Album scenic app.
 * It initialize engine.
 *
 */
public abstract class GenericAlbumScenicApp implements ScenicApp, UserInputListener, DefaultStuff.DefaultStuffInitProgress {
    protected static final Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

    /** Whether the app is focused or not */
    protected boolean mIsFocused;
    /** Surface engine */
    protected ScenicEngine mEngine;
    /** Main activity */
    protected Activity mActivity;
    /** Class capable of send and receive user input. */
    protected UiDispatcher mUiDispatcher;
    /** Main camera */
    protected Camera mCamera;
    protected BackgroundManager mBackgroundManager;
    protected DefaultStuff mDefaultStuff;
    protected UiItemRequester mUiItemRequester;
    protected ResourceLibrary mResourceLibrary;

    /** Layout settings */
    protected LayoutSettings mLayoutSettings;
    /** The root RendererNode */
    private RendererNode mRoot;
    /** The most front object */
    protected AlbumView mActiveAlbumView = null;
    /** Active UiObject */
    protected UiBase mActiveUiBase = null;

    protected boolean mIsInitialized = false;

    private List<Callback> mListeners = new ArrayList<Callback>();

    /**
     * Creates a new instance.
     *
     * @param activity The applications main activity.
     * @param uiDispatcher Input dispatcher.
     * @param layoutSettings Reference to LayoutSettings owned by the Main Activity.
     */
    public GenericAlbumScenicApp(Activity activity, UiDispatcher uiDispatcher, LayoutSettings layoutSettings) {
        mActivity = activity;
        mUiDispatcher = uiDispatcher;
        mLayoutSettings = layoutSettings;
    }

    //
    // ScenicApp
    //

    /*
     * (non-Javadoc)
     *
     * @see com.sonyericsson.scenic.system.ScenicApp#init(com.sonyericsson.scenic.render.ScenicEngine)
     */
    @Override
    public void init(ScenicEngine engine) {
        mResourceLibrary = new ResourceLibrary(mActivity.getApplicationContext());
        mEngine = engine;
        mEngine.setLimitFps(true);
        // Frames are capped at 60 per second.
        mEngine.setMaxFps(60);

        mResourceLibrary.importScenicx(R.xml.init_gl_res);

        mDefaultStuff = new DefaultStuff(mActivity, mResourceLibrary, mEngine, mLayoutSettings, this);

        // Creates the camera and root node. updateLayoutSettings and enableBackground both depend
        // on them, so this must come first.
        setupRoot();

        updateLayoutSettings();
        // Needs the root, the default stuff and the pixel surface size set just above.
        enableBackground();

        mUiItemRequester = new UiItemRequester(mActivity, mLayoutSettings);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sonyericsson.scenic.system.ScenicApp#destroy()
     */
    @Override
    public void destroy() {
        // Each member is null-checked because destroy may run before init or after a partial init.
        if (mBackgroundManager != null) {
            mBackgroundManager.destroy();
        }
        if (mDefaultStuff != null) {
            mDefaultStuff.destroy();
        }

        if (mUiItemRequester != null) {
            mUiItemRequester.destroy();
            mUiItemRequester = null;
        }
    }

    /**
     * Called for every frame.
     *
     * @param absoluteTime Time since app start.
     * @param tpf Time since last frame.
     */
    @Override
    public void update(long absoluteTime, float tpf) {
        if (mActiveUiBase != null) {
        }
    }


    /**
     * Updates the layout settings with the surface dimensions in pixels and
     * GL units, the action bar height and the GL height of one pixel.
     */
    private void updateLayoutSettings() {
        int surfacePxWidth = mEngine.getSurfaceWidth();
        int surfacePxHeight = mEngine.getSurfaceHeight();
        // Surface sizes in GL units are measured at depth 1.
        float surfaceGLWidth = mCamera.calcWidthAtNearDepth(1, surfacePxWidth);
        float surfaceGLHeight = mCamera.calcWidthAtNearDepth(1, surfacePxHeight);
        // Height of one pixel measured just short of depth 2 (2 * 0.999 = 1.998).
        float glGlowOnePixHeight = mCamera.calcHeightAtNearDepth(2.0f * 0.999f, 1);
        mLayoutSettings.setSurfaceDimensions(surfacePxWidth, surfacePxHeight, surfaceGLWidth, surfaceGLHeight);
        // Requires the activity to have an action bar.
        mLayoutSettings.setActionBarHeight(mActivity.getActionBar().getHeight());
        mLayoutSettings.setOnePixelHeight(glGlowOnePixHeight);
    }

    /**
     * Appends the root node and set its state.
     */
    private void setupRoot() {
        setupCamera();
        mRoot = new RendererNode("Root");
        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setCamera(mCamera);
        mRoot.setRenderer(renderer);
        mRoot.getRenderState().setBlendEnabled(true);
        // Standard alpha blending: source weighted by its alpha, destination by one minus that
        // alpha.
        mRoot.getRenderState().setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        mRoot.getRenderState().setClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                1);
        // Clears to opaque black.
        mRoot.getRenderState().setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        mEngine.getRoot().addChild(mRoot);
    }

    /**
     * Setup the camera with the given width and height.
     */
    private void setupCamera() {
        mCamera = new Camera(mEngine.getSurfaceWidth(), mEngine.getSurfaceHeight(), true);
        // Near plane at 1, far plane at 100.
        mCamera.setPerspectiveProjection(1f, 100f, -1f, 1f, -1f, 1);
        // Camera at the origin looking down negative Z with Y up.
        mCamera.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);
    }

    public void addListener(Callback callback) {
        // Duplicates are allowed; a callback added twice is notified twice.
        mListeners.add(callback);
    }

    public void removeListener(Callback callback) {
        // Removes only the first matching entry.
        mListeners.remove(callback);
    }

    @Override
    public void onDefaultStuffInitiated() {
        // The size is read once, so listeners added during notification are not called in this
        // pass.
        int loopSize = mListeners.size();
        for (int i = 0; i < loopSize; i++) {
            mListeners.get(i).onInitialized();
        }

        // Listeners run before this flag is set, so they still see it as false.
        mIsInitialized = true;

        Material landMat = mDefaultStuff.getGlobalBackgroundMaterialLandscape();
        Material portMat = mDefaultStuff.getGlobalBackgroundMaterialPortrait();
        // Requires init to have created the background manager.
        mBackgroundManager.setBackgroundMaterial(portMat, landMat);
    }

    /**
     * Reinitiate all objects after surface loss.
     *
     * @param surfaceLost Surface lost from before.
     */
    @Override
    public void reinit(boolean surfaceLost) {
        mDefaultStuff.reinit();

        mLayoutSettings.reloadSettingsFromResources(mActivity.getResources());

        // Reinit camera
        int surfaceWidth = mEngine.getSurfaceWidth();
        int surfaceHeight = mEngine.getSurfaceHeight();
        // Viewport and surface size must be updated before updateLayoutSettings reads them back.
        mCamera.setViewPort(surfaceWidth, surfaceHeight);
        mCamera.setSurfaceSize(surfaceWidth, surfaceHeight);
        updateLayoutSettings();

        mUiItemRequester.reInit();

        // Overlays are only reset once the default stuff has reported completion.
        if (mIsInitialized) {
            mDefaultStuff.mBadgeOverlaySystem.reinit();
            mDefaultStuff.mOverlayMeshCache.reset();
        }
        mBackgroundManager.updateBackground(0,0,-99,mLayoutSettings.mPXSurfaceWidth,mLayoutSettings.mPXSurfaceHeight);
    }

    @Override
    public void onResume() {
    }

    /**
     * Pauses the default stuff and the item requester.
     */
    @Override
    public void onPause() {
        if (mDefaultStuff != null) {
            mDefaultStuff.onPause();
        }
        if (mUiItemRequester != null) {
            mUiItemRequester.pause();
        }
    }

    /**
     * Get the root RendererNode managing all relevant renderers.
     *
     * @return The root RendererNode.
     */
    protected RendererNode getRendererRoot() {
        return mRoot;
    }

    /**
     * Creates the background manager and attaches it to the root node. The
     * background material can be changed afterwards.
     * @see com.sonyericsson.album.background.BackgroundManager
     */
    private void enableBackground() {
        mBackgroundManager = new BackgroundManager(mDefaultStuff);
        mBackgroundManager.init(mRoot);
        mBackgroundManager.updateBackground(0,0,-99,mLayoutSettings.mPXSurfaceWidth,mLayoutSettings.mPXSurfaceHeight);
    }

    /**
     * @hide
     *
     */
    public interface Callback {
        /** Called when the default stuff has been initiated */
        public void onInitialized();
    }
}
