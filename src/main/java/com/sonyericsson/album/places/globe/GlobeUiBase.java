package com.sonyericsson.album.places.globe;

import android.app.Activity;
import android.content.Context;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiMultiTouchEvent;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.velnenor.picnic.ImageCache;

/**
 * Takes care of orchestrating classes controlling different graphics
 * aspects of the globe view: earth, billboards, sky box and cloud. Acts as
 * layer for interaction between graphics and user.
 */
public class GlobeUiBase extends UiBase {

    private static final String SCENE_NODE_NAME = "GlobeView";

    private static final float SPEED = 400f;
    private static final float SCROLL_SPEED = 40f;
    private static final float FRICTION = 0.99f;

    private final ScenicEngine mEngine;
    private final ResourceLibrary mResourceLibrary;
    private final Camera mCamera;

    private BillboardManager mBillboardManager;

    private boolean mFling = false;
    private Vector3 mInitialScroll = new Vector3(0, 0, 0);
    private float mAngle = 0f;
    private final Vector3 mAxis = new Vector3(0, 0, 0);
    private final Vector3 mFlingSpeed = new Vector3();

    private float mZoom;

    private final Transform mRotationTransform = new Transform();

    private float mInitialSpan = 0f;

    private Earth mEarth;
    private ScenicxObject mEarthObject;
    private Transform mEarthTransform;

    private SkyBox mSkyBox;

    private final Vector3 mCameraPos = new Vector3();

    /**
     * Creates the the base of the globe view.
     *
     * @param resourceLibrary
     *            Scenic resource library which holds the globe scene.
     * @param engine
     *            Scenic engine used for handling 3D.
     * @param camera
     *            Scenic camera used for camera control.
     * @param context
     *            {@link android.content.Context}
     */
    public GlobeUiBase(ResourceLibrary resourceLibrary, ScenicEngine engine, Camera camera, Context context) {
        super(new SceneNode(SCENE_NODE_NAME));
        mEngine = engine;
        mCamera = camera;
        // Reads the camera position here so that a pinch before any gesture has a base z.
        mCamera.getPosition(mCameraPos);
        mResourceLibrary = resourceLibrary;
    }

    /**
     * Setup rotating earth. This is the base for most other graphics objects.
     *
     * @param defaultStuff
     *            holds globe asset references.
     */
    public void setupEarth(GlobeDefaultStuff defaultStuff) {
        // This must run before setupCloud, setupSkyBox and setupBillboard, which all use mEarth or
        // mEarthObject.
        mEarth = new Earth(mResourceLibrary, defaultStuff);
        getRoot().addChild(mEarth.getRoot());
        addChild(mEarth);
        mEarthObject = mEarth.getEarthObject();
        mEarthTransform = mEarthObject.getTransform();
    }

    /**
     * Set up the rotating cloud cover over earth. Not necessary, but looks
     * good.
     *
     * @param asset
     *            holds globe asset references.
     */
    public void setupCloud(GlobeDefaultStuff asset) {
        mEarth.setupCloud(mResourceLibrary, asset);
    }

    /**
     * Set up the skybox in the background of the globe view.
     *
     * @param asset
     *            holds globe asset references.
     */
    public void setupSkyBox(GlobeDefaultStuff asset) {
        mSkyBox = new SkyBox(asset);
        mEarthObject.addChild(mSkyBox.getRoot());
    }

    /**
     * Setup the billboards that shows at the marker on the globe view that
     * displays a thumbnail, timestamp and location name for the media.
     *
     * @param defaultStuff
     *            holds globe asset references.
     * @param activity
     *            Activity holding the billboards. Used for billboard text
     *            managing.
     * @param cache
     *            the image cache used to hold bitmaps for the billboards.
     */
    public void setupBillboard(GlobeDefaultStuff defaultStuff, Activity activity, ImageCache cache) {
        mBillboardManager = new BillboardManager(activity, defaultStuff, cache);
        mEarthObject.addChild(mBillboardManager.getRoot());
        mEarth.addChild(mBillboardManager);
        mBillboardManager.init();
        // Starts an idle spin about the y axis once the billboards exist.
        doInitialFling(300f, 0, new Vector3(0, 1, 0));
    }

    @Override
    protected void doUpdate(float dt) {
        super.doUpdate(dt);
        if (mFling) {
            // Example: after doInitialFling(300, 0, ...), the speed length is 300/400 = 0.75, and
            // at dt = 16 one frame rotates by 0.24. Speed decays by FRICTION every frame, to about
            // 0.37 of its start after 100 frames.
            float angle = mFlingSpeed.length() * (dt / 50f);
            mRotationTransform.rotate(angle, mAxis.x, mAxis.y, mAxis.z);
            mEarthTransform.combine(mRotationTransform,
                    mEarthTransform);
            mRotationTransform.setIdentity();
            mFlingSpeed.mul(FRICTION);
        }
    }

    /**
     * Defines the functionality of the back key for the globe views.
     *
     * @return true if the back event was consumed.
     *      False if it wasn't.
     */
    public boolean onBackPressed() {
        boolean retValue = false;
        if (mBillboardManager != null) {
            retValue = mBillboardManager.onBackPressed();
        }
        return retValue;
    }

    /**
     * The lifecycle calls do nothing until setupBillboard has run.
     */
    public void onResume() {
        if (mBillboardManager != null) {
            mBillboardManager.resume();
        }
    }

    public void onDestroy() {
        if (mBillboardManager != null) {
            mBillboardManager.destroy();
        }
    }

    public void onPause() {
        if (mBillboardManager != null) {
            mBillboardManager.pause();
        }
    }

    @Override
    public void onLongPress(UiTouchEvent uiUiTouchEvent) {
        super.onLongPress(uiUiTouchEvent);
        if (uiUiTouchEvent.getHitUi() instanceof BillboardObject) {
            mBillboardManager.billboardLongPress(uiUiTouchEvent);
        }
    }

    @Override
    public boolean onDown(UiTouchEvent uiUiTouchEvent) {
        uiUiTouchEvent.claimTouch(this);
        // Touching down stops any running fling and records the start point for the scroll
        // increments.
        mFling = false;
        mInitialScroll = getTrackballPos(uiUiTouchEvent.getScreenX(), uiUiTouchEvent.getScreenY());
        return true;
    }

    @Override
    public void onSingleTapConfirmed(UiTouchEvent uiUiTouchEvent) {
        UiBase hitui = uiUiTouchEvent.getHitUi();
        if (hitui instanceof BillboardObject) {
            mBillboardManager.billboardSingleTap(uiUiTouchEvent);
        } else if (hitui instanceof Earth) {
            mBillboardManager.hideGalleryFragment();
        }
    }

    @Override
    public void onUp(UiTouchEvent uiUiTouchEvent) {
        super.onUp(uiUiTouchEvent);
        // Captures the camera position as the base for the next pinch.
        mCamera.getPosition(mCameraPos);
    }

    @Override
    public void onScroll(UiTouchEvent uiUiTouchEvent, float distanceX,
            float distanceY) {
        Vector3 currentScroll = getTrackballPos(uiUiTouchEvent.getScreenX(), uiUiTouchEvent.getScreenY());
        // Identical vectors are skipped because their cross product is zero and cannot be
        // normalized into an axis.
        if (mInitialScroll.x != currentScroll.x
                || mInitialScroll.y != currentScroll.y
                || mInitialScroll.z != currentScroll.z) {
            mAngle = GlobeUtil.getAngleBetweenVectors(mInitialScroll, currentScroll);

            // Caps each scroll step at 0.1 rad. With SCROLL_SPEED 40, one event rotates by at most
            // 4.
            if (mAngle > 0.1f) {
                mAngle = 0.1f;
            }

            // Make sure mAngle is greater than 0.
            // That is, the acos could have failed.
            if (mAngle > 0) {

                mAxis.cross(mInitialScroll, currentScroll);
                mAxis.normalize();

                mRotationTransform.rotate(mAngle * SCROLL_SPEED, mAxis.x, mAxis.y, mAxis.z);
                // Puts the new rotation on the left, so it is applied in world space on top of the
                // earth's current orientation.
                mEarthTransform.combine(mRotationTransform, mEarthTransform);
                mRotationTransform.setIdentity();

            }

            // The next scroll event is measured from this point, so each step rotates only by the
            // increment.
            mInitialScroll = currentScroll;
        }
    }

    private void doInitialFling(float velocityX, float velocityY, Vector3 axis) {
        mFlingSpeed.set(velocityX / SPEED, velocityY / SPEED, 0f);
        mFling = true;
        axis.normalize();
        mAxis.set(axis);
    }

    @Override
    public void onFling(UiTouchEvent uiUiTouchEvent, float velocityX, float velocityY) {
        // Only the speed changes here; the rotation axis stays the one from the last scroll or
        // from doInitialFling.
        mFlingSpeed.set(velocityX / SPEED, velocityY / SPEED, 0f);
        mFling = true;
    }

    @Override
    public void onMultiTouch(UiMultiTouchEvent uiMultiTouchEvent) {
        // zoom control
        float span = GlobeUtil.calculateSpan(uiMultiTouchEvent.getEvent().getEvent());
        if (span > 0) {
            // Zoom is relative to the camera z captured at the end of the last gesture. Example:
            // with base z 6, spreading the fingers to twice the starting span gives 3. The result
            // is kept within MIN_ZOOM..MAX_ZOOM.
            float normalizedSpan = span / mInitialSpan;
            mZoom = mCameraPos.z / normalizedSpan;

            if (mZoom > GlobeUtil.MAX_ZOOM) {
                mZoom = GlobeUtil.MAX_ZOOM;
            }

            if (mZoom < GlobeUtil.MIN_ZOOM) {
                mZoom = GlobeUtil.MIN_ZOOM;
            }

            mCamera.setPosition(0, 0, mZoom);
         }
         // rotate control
         mRotationTransform.rotate(uiMultiTouchEvent.getRotateDegrees(), 0, 0, 1);
         mEarthTransform.combine(mRotationTransform, mEarthTransform);
         mRotationTransform.setIdentity();
    }

    @Override
    public boolean onBeginMultiTouch(UiMultiTouchEvent uiMultiTouchEvent) {
        // store start finger span to calculate zoom
        mInitialSpan = GlobeUtil.calculateSpan(uiMultiTouchEvent.getEvent().getEvent());
        return true;
     }

    @Override
    public void onEndMultiTouch(UiMultiTouchEvent uiMultiTouchEvent) {
        mCamera.getPosition(mCameraPos);
    }

    /**
     * Update camera position. Need to update when laying out screen in portrait
     * or landscape.
     *
     * @param zoom
     *            the zoom level.
     */
    public void updateCameraPos(float zoom) {
        // mZoom sets the trackball radius in getTrackballPos, so it must follow layout changes.
        mZoom = zoom;
        mCamera.getPosition(mCameraPos);
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    /**
     * Maps a screen point to a unit vector on a virtual trackball centred on the surface. Inside d
     * < r/2 the point lies on a sphere. Outside it the point lies on a hyperbolic sheet, so drags
     * beyond the globe still rotate smoothly. Both pieces give z = sqrt(r/2) at the boundary, so z
     * is continuous there.
     */
    private Vector3 getTrackballPos(float screenX, float screenY) {
        float screenWidth = (float)mEngine.getSurfaceWidth();
        float screenHeight = (float)mEngine.getSurfaceHeight();
        float assumedRadius = 1.06f; // 1.06 is an arbitrary value that makes
                                     // the sphere feel just right
        float radiusAtDepth = mCamera.calcWidthAtNearDepth(mZoom - 0.1f,
                (int)screenWidth) / 2f;
        // Scales the pixel radius by the ratio of assumedRadius to half the view width at depth
        // mZoom - 0.1, so the trackball size follows the current zoom.
        float trackBallRadius = (assumedRadius / radiusAtDepth) * screenWidth / 2f;

        float x = screenX - screenWidth / 2;
        // Screen y grows downward, so it is flipped to point up.
        float y = screenHeight / 2 - screenY;

        float d = x * x + y * y;
        float r = trackBallRadius * trackBallRadius;

        float z = (d < r / 2)
                ? (float)Math.sqrt(r - d)
                : (float)(r / 2 / Math.sqrt(d)); // hyperbolic sheet function

        Vector3 v = new Vector3(x, y, z);
        v.normalize();
        return v;
    }

    /**
     * Get the width of a billboard.
     *
     * @return the world space width.
     */
    public float getBillboardWidth() {
        // Returns 0 before setupBillboard has run.
        if (mBillboardManager != null) {
            return mBillboardManager.getBillboardWidth();
        }
        return 0f;
    }

    /**
     * Get the height of a billboard.
     *
     * @return the world space height.
     */
    public float getBillboardHeight() {
        if (mBillboardManager != null) {
            return mBillboardManager.getBillboardHeight();
        }
        return 0f;
    }

    /**
     * Get object which manages the billboard graphics.
     *
     * @return mBillboardManager.
     */
    public BillboardManager getBillboardManager() {
        return mBillboardManager;
    }
}
