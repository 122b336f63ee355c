/*
 * Drives the ScenicX globe scene. init builds the camera, a root renderer node with blending and a
 * directional light, and the GlobeUiBase, and hooks the UI root into the touch dispatcher. Content
 * is added as GlobeDefaultStuff reports progress: earth at 33, clouds at 44, billboards and sky
 * box at 66. When it reports completion, placeCamera pulls the camera back so the globe and its
 * billboards fit on screen. update gives the UI the time since the previous frame in milliseconds.
 * Lifecycle calls are passed on to the UI base, GlobeDefaultStuff and the image cache.
 */
package com.sonyericsson.album.places.globe;

import android.app.Activity;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.Light;
import com.sonyericsson.scenic.LightSource;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.ui.input.UiDispatcher;
import com.velnenor.picnic.ImageCache;

/**
 * This {@link ScenicApp} implementation will be used by the
 * {@link com.sonyericsson.scenic.system.ScenicGLSurfaceView} to render OpenGL content.
 */
public class GlobeApp implements ScenicApp, View.OnTouchListener,
        GlobeDefaultStuff.GlobeDefaultStuffInitProgress {

    private static final String STARTUP_TAG = "Globe";
    private static final String LIGHT_NAME = "Light";
    private static final String LIGHT_SOURCE_NAME = "LightSource";

    /** The initial camera position along the Z-axis. */
    private static final float INITIAL_CAM_POS = -6;

    /** The Y position of the camera. */
    public static final float sCameraY = 0;

    /** The fov of the widest direction (width or height). */
    private static double sFovInWidestDirection = Math.toRadians(45);

    /** The near plane of the camera. */
    public static final float sNear = 0.1f;

    /** The far plane of the camera. */
    public static final float sFar = 30.0f;

    /**
     * Used by placeCamera as the globe's radius when fitting the view.
     */
    public static final float EARTH_RADIUS = 1.06f;
    public static final float CLOUD_OFFSET = 0.01f;

    /** Used to make sure there is some margin around the billboards when we place the camera. */
    private static final float NR_OF_BB_MARGIN = 0.1f;

    private Activity mActivity;

    private Camera mCamera;

    private final UiDispatcher mDisp;

    private RendererNode mRoot;

    private DefaultRenderer mRenderer;

    private ResourceLibrary mResourceLibrary;

    private GlobeUiBase mGlobeUiBase;

    private GlobeDefaultStuff mGlobeDefaultStuff;
    private ImageCache mDecoder;
    private ScenicEngine mEngine;

    /**
     * nanoTime of the previous update; it is seeded in the constructor, so the first frame's delta
     * is measured from construction.
     */
    private long mLastTime;

    /**
     * Constructor.
     *
     * @param activity containing the view that this will be rendered into.
     * @param view the view that will render content from this app.
     */
    public GlobeApp(Activity activity, ScenicGLSurfaceView view) {
        mDisp = new UiDispatcher(activity, view);
        mActivity = activity;
        mLastTime = System.nanoTime();
        StartupLog.saveStartupTime();
    }

    /**
     * Builds a symmetric frustum in which the 45-degree field of view spans the longer side and
     * the shorter side is scaled by the aspect ratio. For example, 1080x1920 gives a ratio of
     * 0.5625, a near-plane half height of tan(22.5°)*0.1 ≈ 0.0414 and a half width of ≈ 0.0233.
     */
    private void setupCamera(int width, int height) {
        float widthPerHeight = width / (float) height;
        float appPlaneHeight = 0;
        float appPlaneWidth = 0;
        if (widthPerHeight < 1) {
            appPlaneHeight = (float) (Math.tan(sFovInWidestDirection / 2) * sNear);
            appPlaneWidth = appPlaneHeight * widthPerHeight;
        } else {
            appPlaneWidth = (float) (Math.tan(sFovInWidestDirection / 2) * sNear);
            appPlaneHeight = appPlaneWidth / widthPerHeight;
        }
        mCamera.setPerspectiveProjection(sNear, sFar, -appPlaneWidth, appPlaneWidth,
                -appPlaneHeight, appPlaneHeight);
        mCamera.setViewPort(width, height);
        mCamera.setSurfaceSize(width, height);
    }

    @Override
    public void init(ScenicEngine engine) {
        mEngine = engine;
        // The cache is held for the app's lifetime and closed in destroy.
        mDecoder = AlbumCache.getInstance(mActivity);

        mResourceLibrary = new ResourceLibrary(mActivity);
        mResourceLibrary.importScenicx(R.xml.init_gl_globe_res);

        mCamera = new Camera(mEngine.getSurfaceWidth(), mEngine.getSurfaceHeight(), false);

        setupCamera(mEngine.getSurfaceWidth(), mEngine.getSurfaceHeight());
        // A provisional camera until loading finishes and placeCamera sets the real distance.
        mCamera.setLookAt(0, sCameraY, INITIAL_CAM_POS, 0, 0, -7, 0, 1, 0);

        mGlobeUiBase = new GlobeUiBase(mResourceLibrary, mEngine, mCamera, mActivity);
        // Passing this registers the progress and completion callbacks below, which fill
        // mGlobeUiBase, so the UI base must exist first.
        mGlobeDefaultStuff = new GlobeDefaultStuff(mActivity, mResourceLibrary, mEngine, this);

        mRoot = new RendererNode("Root");

        mRoot.getRenderState().setClearColor(0, 0, 0, 1);
        // Standard alpha blending, so textures with alpha mix with whatever lies behind them.
        mRoot.getRenderState().setBlendEnabled(true);
        mRoot.getRenderState().setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mRenderer = new DefaultRenderer();
        mRenderer.setCamera(mCamera);
        mRoot.setRenderer(mRenderer);

        // Light type 2 is a directional light.
        Light directionalLight = new Light(2);

        directionalLight.setAmbient(0.1f, 0.1f, 0.1f, 0.1f);
        directionalLight.setSpecular(1.0f, 1.0f, 1.0f, 1.0f);
        directionalLight.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);

        directionalLight.setPosition(10, 40, 40);
        directionalLight.setName(LIGHT_NAME);

        LightSource lightSource = new LightSource(LIGHT_SOURCE_NAME, directionalLight);
        lightSource.setPositionType(1);

        mRoot.addChild(lightSource);
        mRoot.setLight(lightSource, true);

        mRoot.addChild(mGlobeUiBase.getRoot());

        // Touches reaching onTouch are routed to the globe UI through this root.
        mDisp.setUiRoot(mGlobeUiBase);

        mEngine.getRoot().addChild(mRoot);
    }

    @Override
    public void onGlobeDefaultStuffProgress(int percent) {
        // Other percentages are ignored; only these three values trigger setup steps.
        switch (percent) {
            case 33:
                mGlobeUiBase.setupEarth(mGlobeDefaultStuff);
                break;
            case 44:
                mGlobeUiBase.setupCloud(mGlobeDefaultStuff);
                break;
            case 66:
                mGlobeUiBase.setupBillboard(mGlobeDefaultStuff, mActivity, mDecoder);
                mGlobeUiBase.setupSkyBox(mGlobeDefaultStuff);
                break;
        }
    }

    @Override
    public void onGlobeDefaultStuffInitiated() {
        // The final camera distance depends on the billboard size reported by GlobeUiBase.
        placeCamera();
    }

    @Override
    public void update(long currentTimeNanos, float renderAlpha) {
        long curr = System.nanoTime();
        long diff = curr - mLastTime;
        // Converts nanoseconds to milliseconds, so a 16,666,667 ns gap passes 16.67 to runUpdate.
        // The engine's currentTimeNanos is not used.
        mGlobeUiBase.runUpdate((float) diff / 1000000f);
        mLastTime = curr;
        StartupLog.onFrame(STARTUP_TAG);
    }

    public boolean onBackPressed() {
        return mGlobeUiBase.onBackPressed();
    }

    @Override
    public void destroy() {
        // Only some fields are null-checked here; mGlobeUiBase and mResourceLibrary are used
        // directly, so destroy expects init to have run.
        if (mGlobeDefaultStuff != null) {
            mGlobeDefaultStuff.destroy();
        }
        mDisp.destroy();
        mGlobeUiBase.onDestroy();
        mActivity = null;
        mResourceLibrary.clear();
        mResourceLibrary = null;
        // Closes the cache obtained in init; nulling it makes a repeated destroy skip the close.
        if (mDecoder != null) {
            mDecoder.close();
            mDecoder = null;
        }
    }

    @Override
    public void onResume() {
        if (mGlobeUiBase != null) {
            mGlobeUiBase.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mGlobeDefaultStuff != null) {
            mGlobeDefaultStuff.onPause();
        }
        if (mGlobeUiBase != null) {
            mGlobeUiBase.onPause();
        }
    }

    @Override
    public void reinit(boolean graphicsContextLost) {
        mGlobeDefaultStuff.reinit();
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Before init there is no camera, so size changes are ignored until then.
        if (mEngine != null) {
            setupCamera(w, h);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mDisp != null) {
            // A MotionEvent that makes the dispatcher throw IllegalArgumentException is logged and
            // reported as not handled, instead of propagating.
            try {
                return mDisp.onTouch(v, event);
            } catch (IllegalArgumentException e) {
                Logger.e(" Motionevent  " + event + " caused  exception ", e);
            }
        }
        return false;
    }

    /**
     * Returns the billboard manager.
     *
     * @return The billboard manager.
     */
    public BillboardManager getBillboardManager() {
        return mGlobeUiBase != null ? mGlobeUiBase.getBillboardManager() : null;
    }

    /**
     * Puts the camera on the +Z axis at the distance where a sphere of radius EARTH_RADIUS, plus
     * one billboard size and a 10% margin, fits the smaller half-angle of the view after the
     * action bar's share of the height is removed.
     */
    private void placeCamera() {
        // Doubled because the frustum's top edge covers only half the visible height. A 168 px bar
        // on a 1920 px surface gives 0.175, so topRight.y shrinks to 82.5%.
        float actionBarRatio = mActivity.getActionBar().getHeight() * 2f / (float) mEngine.getSurfaceHeight();
        Vector3 topRight = mCamera.getFrustum().getNearTopRight();
        // Vertical FOV has to be reduced for the part taken up by the action bar.
        topRight.y *= (1 - actionBarRatio);
        float fov;
        if (mEngine.getSurfaceWidth() < mEngine.getSurfaceHeight()) {
            // Portrait mode, width is the smallest direction.
            fov = (float) Math.atan(topRight.x / sNear);
        } else {
            // Landscape mode, height is the smallest direction.
            fov = (float) Math.atan(topRight.y / sNear);
        }
        float maxBBSize = Math.max(mGlobeUiBase.getBillboardWidth(),
                mGlobeUiBase.getBillboardHeight());
        // For example, billboards of size 0.2 give 0.2 + 1.06 + 0.02 = 1.28. Then camDistance =
        // 1.28 / tan(fov), which equals 1.28 * sNear divided by the chosen top-right coordinate.
        double center = maxBBSize + EARTH_RADIUS + maxBBSize * NR_OF_BB_MARGIN;
        float camDistance = (float) (center / Math.tan(fov));
        mCamera.setLookAt(0, sCameraY, camDistance, 0, 0, 0, 0, 1, 0);
        mGlobeUiBase.updateCameraPos(camDistance);
    }
}
