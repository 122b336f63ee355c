package com.sonyericsson.scenicx.view3d;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.IntersectionTester;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.util.ObjectPool;

import java.util.ArrayList;

/**
 * Helper class that give quick access to hit testing in 3D.
 * The class will only compute needed values.
 */
class HitTester {

    /** Current camera used for calculation. */
    private Camera mCamera;

    // temporary hit test ray used by the HitTester
    private Ray mHitRay = new Ray();

    /** Reference count, used for pooling. */
    private int mReferenceCount = 0;

    // screen coordinates for hit testing
    private float mX;
    private float mY;

    /** Surface height for hit testing. */
    private int mSurfaceHeight;

    /** True if the mHitRay is valid. */
    private boolean mHitRayValid = false;

    /** True if we've done a hit test. */
    private boolean mHasHitTest = false;

    /** Hit testing of leaf nodes. */
    private ArrayList<SceneNode> mSceneNodeList = new ArrayList<SceneNode>();
    private ObjectPool<HitTester> mPool;
    private SceneNode mRootSceneNode;

    /**
     * Constructor.
     * @param pool Pool used by this object.
     */
    public HitTester(ObjectPool<HitTester> pool) {
        super();
        this.mPool = pool;
    }

    /**
     * Returns the camera used.
     * @return The Camera used by this hit tester.
     */
    Camera getCamera() {
        return mCamera;
    }

    /**
     * Gets the hit ray used in the hit test.
     * @return A hit ray.
     */
    Ray getHitRay() {
        // Computed from the values given to init(), on the first call only; init() must have
        // supplied a camera.
        if (!mHitRayValid) {
            mHitRayValid = true;
            // calculate the ray in screen space to view space
            mCamera.calculateHitRayScreen(mX, mY, mSurfaceHeight, mHitRay);
        }
        return mHitRay;
    }

    /**
     * Initialize the hit tester with information.
     * @param surfaceHeight Height of the surface.
     * @param camera Camera used to compute the hit ray.
     * @param rootSceneNode Root node of the hit test.
     * @param x Screen x coordinate.
     * @param y Screen y coordinate.
     */
    protected void init(int surfaceHeight, Camera camera, SceneNode rootSceneNode, float x, float y) {
        mSurfaceHeight = surfaceHeight;
        mCamera = camera;
        mX = x;
        mY = y;
        mRootSceneNode = rootSceneNode;
    }

    /**
     * Recycle this object and returns it back to the object pool.
     */
    protected void recycle() {
        mHasHitTest = false;
        mCamera = null;
        mHitRayValid = false;
        mSceneNodeList.clear();
        mPool.recycle(this);
    }

    /**
     * Increase reference count.
     */
    protected void incRef() {
        // Every incRef needs one matching decRef.
        mReferenceCount++;
    }

    /**
     * Decrease reference count and when zero return object to object pool.
     */
    protected void decRef() {
        // The object goes back to the pool as soon as the count drops to zero or below.
        if (--mReferenceCount <= 0) {
            recycle();
        }
    }

    /**
     * Initiate the hit test.
     */
    protected void generateHitTest() {
        // Must run the test only once.
        if (!mHasHitTest) {
            mHasHitTest = true;
            // Cleared first so that no nodes from an earlier use stay in the list.
            mSceneNodeList.clear();
            // add intersected leaf node
            IntersectionTester.findAllLeafIntersections(getHitRay(),
                    mRootSceneNode, mSceneNodeList, IntersectionTester.SORT_NEAR_TO_FAR, true);
        }
    }

    /**
     * Get the number of hits.
     * @return The number of hits.
     */
    public int getNumHitNodes() {
        // The first call to this or getHitNode runs the hit test; later calls reuse its result.
        generateHitTest();
        return mSceneNodeList.size();
    }

    /**
     * Gets a hit SceneNode.
     * @param index Index of the hit.
     * @return The hit SceneNode at the index.
     */
    public SceneNode getHitNode(int index) {
        generateHitTest();
        // index must be in the range 0 to getNumHitNodes() - 1, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return mSceneNodeList.get(index);
    }

}
