/*
 * Runs the Scenic lifecycle for an album screen on top of a Scenic engine. The constructor
 * resolves the background colour and creates the item requester; init then loads the shared
 * resource descriptions, builds a root renderer node with a camera, sizes the layout settings from
 * the surface, and creates DefaultStuff. DefaultStuff reports back through
 * onDefaultStuffInitiated, which notifies registered callbacks and marks the app initialized.
 * reinit re-fits the camera and layout to the current surface size, and resets overlays only after
 * initialization. setContainer and setViewHost must be called before init for the view host to be
 * attached to its container.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.view3d.ViewHost;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Entry point for Scenic.
 */
public abstract class AbstractAlbumScenicApp implements ScenicApp, UserInputListener,
        DefaultStuff.OnDefaultStuffInitatedListener {
    /**
     * Tag passed to StartupLog on every frame in update.
     */
    private static final String STARTUP_TAG = "Grid";

    private ViewGroup mContainer;
    private ViewHost mViewHost;
    private ScenicEngine mEngine;
    private ResourceLibrary mResourceLibrary;
    private RendererNode mRoot;
    /**
     * Set once in the constructor and handed to DefaultStuff during init.
     */
    private final EGLContextProvider mEglContextProvider;

    protected LayoutSettings mLayoutSettings;
    protected Camera mCamera;
    protected Activity mActivity;

    protected UiDispatcher mUiDispatcher;
    protected UiItemRequester mUiItemRequester;
    /**
     * Stays null here; subclasses assign the UI base currently attached under the renderer root.
     */
    protected UiBase mActiveUiBase = null;
    protected DefaultStuff mDefaultStuff;
    /**
     * Becomes true in onDefaultStuffInitiated; reinit resets badge overlays and the mesh cache
     * only once this is true.
     */
    protected boolean mIsInitialized = false;
    protected boolean mIsFocused;

    private ArgbColor mBgColor;
    /**
     * An ArrayList, so a callback added twice is invoked twice; the list is cleared in destroy.
     */
    private final List<Callback> mListeners = new ArrayList<>();

    /**
     * Callback used to execute when the app is ready.
     */
    public interface Callback {

        void onInitialized();

    }

    /**
     * Constructor.
     *
     * @param activity activity.
     * @param uiDispatcher the UiDispatcher that will handle the touch
     * and focus events.
     * @param layoutSettings LayoutSettings reference.
     * @param eglContextProvider provides access to EGLContexts
     */
    public AbstractAlbumScenicApp(Activity activity, UiDispatcher uiDispatcher,
            LayoutSettings layoutSettings, EGLContextProvider eglContextProvider) {
        mActivity = activity;
        mUiDispatcher = uiDispatcher;
        mLayoutSettings = layoutSettings;
        // Resolved up front because setupRoot reads mBgColor for the renderer clear colour.
        mBgColor = loadBackgroundColor(activity);
        mUiItemRequester = new UiItemRequester(mActivity, mLayoutSettings);
        mEglContextProvider = eglContextProvider;
    }

    private ArgbColor loadBackgroundColor(Activity activity) {
        TypedValue value = new TypedValue();
        // If the theme defines albumBackgroundColor, its resolved resource id is used; otherwise
        // the colour falls back to the default light background.
        if (activity.getTheme().resolveAttribute(R.attr.albumBackgroundColor, value, true)) {
            return ArgbColor.newInstance(activity.getResources(), value.resourceId);
        } else {
            return ArgbColor.newInstance(activity.getResources(),
                    R.color.default_background_light_color);
        }
    }

    @Override
    public void init(ScenicEngine engine) {
        mResourceLibrary = new ResourceLibrary(mActivity.getApplicationContext());
        // mEngine must be assigned before setupRoot, because setupCamera reads the surface size
        // from it.
        mEngine = engine;
        mUiItemRequester.setScenicEngine(engine);
        mResourceLibrary.importScenicx(R.xml.scenic_common_res);
        mResourceLibrary.importScenicx(R.xml.scenic_screen_dependent_res);

        setupRoot();

        // Must follow setupRoot, since updateLayoutSettings reads mCamera, which setupRoot
        // creates.
        updateLayoutSettings(mActivity);

        mDefaultStuff = new DefaultStuff(mActivity, mResourceLibrary, mEngine,
                mLayoutSettings, this, mUiItemRequester);

        mDefaultStuff.setViewHost(mViewHost);
        mDefaultStuff.setEGLContextProvider(mEglContextProvider);

        // The view host is attached only if both the container and the view host were supplied
        // before init; otherwise nothing is added.
        if (mContainer != null && mViewHost != null) {
            mContainer.addView(mViewHost);
        }
    }

    @Override
    public void destroy() {
        // destroy nulls the requester, so a second destroy skips it; onPause checks for null for
        // the same reason.
        if (mUiItemRequester != null) {
            mUiItemRequester.destroy();
            mUiItemRequester = null;
        }
        mListeners.clear();
        if (mDefaultStuff != null) {
            mDefaultStuff.destroy();
        }
    }

    @Override
    public void update(long timeFromStartInNanos, float deltaSinceLastInSeconds) {
        StartupLog.onFrame(STARTUP_TAG);
    }

    @Override
    public void onDefaultStuffInitiated() {
        // The size is captured once, so a callback added during this loop is not called in this
        // pass; in this class, callbacks still see mIsInitialized as false.
        int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onInitialized();
        }
        mIsInitialized = true;
    }

    @Override
    public void reinit(boolean changed) {
        // Calling reinit before init does nothing, because mDefaultStuff is only created at the
        // end of init.
        if (mDefaultStuff == null) {
            return;
        }
        mDefaultStuff.reinit();
        mLayoutSettings.reloadSettingsFromResources();

        // The surface size is read again so that the camera viewport and the layout settings
        // follow a resized surface.
        int w = mEngine.getSurfaceWidth();
        int h = mEngine.getSurfaceHeight();
        mCamera.setViewPort(w, h);
        mCamera.setSurfaceSize(w, h);
        updateLayoutSettings(mActivity);

        mUiItemRequester.reInit();
        // The badge overlay and mesh cache are touched only after DefaultStuff has reported that
        // it is ready.
        if (mIsInitialized) {
            mDefaultStuff.mBadgeOverlaySystem.reinit();
            mDefaultStuff.mOverlayMeshCache.reset();
        }
    }

    @Override
    public void onAccessibilityFocusChanged(boolean isFocused) {
    }

    @Override
    public void onPause() {
        // Both members may be absent, before init or after destroy, so each is null-checked.
        if (mDefaultStuff != null) {
            mDefaultStuff.onPause();
        }
        if (mUiItemRequester != null) {
            mUiItemRequester.pause();
        }
    }

    @Override
    public void onResume() {
    }

    /**
     * Callback called by {@link AbstractAlbumScenicView#onConfigurationChanged(Configuration)}.
     *
     * @param newConfig latest configuration
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change before init is ignored, because DefaultStuff does not exist yet.
        if (mDefaultStuff != null) {
            mDefaultStuff.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Set {@link ViewGroup} which should contain ViewHost.
     * @param parent Parent needed for ViewHost creation.
     */
    public void setContainer(ViewGroup parent) {
        mContainer = parent;
    }

    /** Sets ViewHost to application. */
    public void setViewHost(ViewHost viewHost) {
        mViewHost = viewHost;
        // A null view host is stored without wiring; a non-null one gets the dispatcher
        // immediately.
        if (mViewHost != null) {
            mViewHost.setUiDispatcher(mUiDispatcher);
        }
    }

    /** Returns the background color. */
    public ArgbColor getBackgroundColor() {
        return mBgColor;
    }

    /** Gets the UiItemRequester  */
    public UiItemRequester getUiItemRequester() {
        return mUiItemRequester;
    }

    /**
     * Adds listener to be notify when app is initiated.
     *
     * @param callback listener
     */
    public void addListener(Callback callback) {
        mListeners.add(callback);
    }

    /**
     * List.remove drops only the first matching entry, so a callback added twice stays registered
     * once.
     */
    public void removeListener(Callback callback) {
        mListeners.remove(callback);
    }

    /**
     * Getter for Renderer Root {@link RendererNode}
     */
    protected RendererNode getRendererRoot() {
        return mRoot;
    }

    /**
     * Create the root of the scene graph and add it to the scenic engine.
     */
    private void setupRoot() {
        // The camera must exist before the renderer is given it below.
        setupCamera();
        mRoot = new RendererNode("Root");
        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setCamera(mCamera);
        mRoot.setRenderer(renderer);
        // Standard alpha blending; colour and depth buffers are cleared each frame, with depth
        // cleared to 1.
        mRoot.getRenderState().setBlendEnabled(true);
        mRoot.getRenderState().setBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mRoot.getRenderState().setClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT, 1);
        // Each 8-bit channel of the theme colour is converted to a float before use as the clear
        // colour.
        mRoot.getRenderState().setClearColor(ArgbColor.asFloat(mBgColor.R),
                ArgbColor.asFloat(mBgColor.G),
                ArgbColor.asFloat(mBgColor.B),
                ArgbColor.asFloat(mBgColor.A));
        // Attaching to the engine root is what makes this subtree render.
        mEngine.getRoot().addChild(mRoot);
    }

    /**
     * Setup Scenic camera for our application, specifically configured for the engine
     */
    private void setupCamera() {
        // The camera starts at the current surface size; reinit resizes it later.
        mCamera = new Camera(mEngine.getSurfaceWidth(),
                mEngine.getSurfaceHeight(), true);

        mCamera.setPerspectiveProjection(1, 100, -1, 1, -1, 1);

        mCamera.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);

    }

    /**
     * Method update layout settings.
     *
     * @param activity the activity
     */
    protected void updateLayoutSettings(Activity activity) {
        int w = mEngine.getSurfaceWidth();
        int h = mEngine.getSurfaceHeight();
        float depth = 1.0f;
        // The same camera helper converts each pixel dimension, w and then h, into a scene extent
        // at depth 1.0; both the pixel and the scene sizes go to the layout settings.
        float width = mCamera.calcWidthAtNearDepth(depth, w);
        float height = mCamera.calcWidthAtNearDepth(depth, h);
        mLayoutSettings.onUpdateSurfaceDimension(w, h, width, height);
    }

}
