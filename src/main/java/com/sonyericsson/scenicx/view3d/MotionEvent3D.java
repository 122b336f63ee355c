/*
 * Wraps an Android touch event with 3D hit results so View3D listeners can work in world space. A
 * pooled instance is filled by init and given a camera and a reference-counted hit tester. It then
 * lazily works out the hit node, hit point, a camera-facing hit plane and that plane's edge
 * vectors, each cached behind a validity flag that setValidHit and reset clear. Screen positions
 * and pixel velocities are mapped onto that plane by linear interpolation along its edges.
 * notifyViewList walks a view list backwards, offering the event to touch or gesture listeners
 * until one handles it, and recycle returns the object to its pool.
 */
package com.sonyericsson.scenicx.view3d;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.BoundingVolume;
import com.sonyericsson.scenic.math.Frustum;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.ObjectPool;

import java.util.ArrayList;

public final class MotionEvent3D {

    /**
     * Source event. It is null after reset, which isValid uses to tell a live instance from a
     * recycled one.
     */
    private MotionEvent mMotionEvent;
    /**
     * Per-pointer velocities for pointer ids 0 and 1 only, in pixels per second when filled from a
     * VelocityTracker; a larger id throws ArrayIndexOutOfBoundsException in the getters.
     */
    private float mVx[] = new float[2];
    private float mVy[] = new float[2];
    private SceneNode mHitNode;
    private View3D mHitView;
    private Vector3 mHitPoint = new Vector3();
    private Plane mHitPlane = new Plane();
    /**
     * These flags gate the lazy caches. The plane depends on the point and the directions depend
     * on the plane, so all three are cleared together.
     */
    private boolean mHitPointValid = false;
    private boolean mHitPlaneValid = false;
    private boolean mHitPlaneDirectionsValid = false;
    private ObjectPool<MotionEvent3D> mPool;
    private boolean mIsRecycled = false;
    /**
     * After calcHitPlaneDirections, mHitPlaneTopLeft is a corner point of the hit plane, while
     * mHitPlaneRight and mHitPlaneDown are edge vectors from that corner, not points.
     */
    private Vector3 mHitPlaneRight = new Vector3();
    private Vector3 mHitPlaneTopLeft = new Vector3();
    private Vector3 mHitPlaneDown = new Vector3();
    private Camera mCamera;
    private HitTester mHitTester;
    /**
     * Notification state, meaningful only while notifyViewList runs; it is restored to -1 and null
     * afterwards.
     */
    private int mNotifyType;
    private ArrayList<View3D> mNotifyViewList;
    private int mNextNotifyIdx;
    private View3D mIgnoreNotify;
    /**
     * True only when this instance owns mMotionEvent (a copy made by copy), so that reset recycles
     * it.
     */
    private boolean mRecycleSourceEvent = false;
    private boolean mIsRotating = false;
    private boolean mIsScaling = false;
    private float mScaleSpan;
    private float mScaleFocusX;
    private float mScaleFocusY;
    private float mScalePrevSpan;
    private float mScaleFactor;
    private float mRotationDegrees;

    /**
     * Instances come from the pool passed here, and recycle returns them to it.
     */
    protected MotionEvent3D(ObjectPool<MotionEvent3D> pool) {
        mPool = pool;
    }

    /**
     * Create a copy of a MotionEvent3D.
     * This takes the hit tester, the camera, the velocities and a copy of the
     * actual MotionEvent into consideration.
     */
    public static MotionEvent3D obtain(MotionEvent3D source) {
        return source.copy();
    }

    /**
     * @return A copy of this MotionEvent3D.
     */
    private MotionEvent3D copy() {
        MotionEvent3D newCopy = mPool.get();
        // MotionEvent.obtain makes an independent copy, and passing true makes reset recycle it.
        // The hit view, hit node, scaling and rotation state are not carried over.
        newCopy.init(MotionEvent.obtain(mMotionEvent), true, mCamera,
                mHitTester, mVx, mVy);
        return newCopy;
    }

    /**
     * @return the internal HitTester object
     */
    protected HitTester getHitTester() {
        return mHitTester;
    }

    /**
     * @return if this is still a valid MotionEvent3D
     */
    protected boolean isValid() {
        return mMotionEvent != null;
    }

    private void init(MotionEvent me, boolean recycleEvent, Camera camera,
            HitTester hitTester, float vx[], float vy[]) {

        mHitTester = hitTester;
        mCamera = camera;
        // Every incRef here or in setHitTester is matched by the decRef in reset.
        if (mHitTester != null) {
            mHitTester.incRef();
        }
        mRecycleSourceEvent = recycleEvent;
        // Clearing this flag lets an instance reused from the pool be recycled again.
        mIsRecycled = false;
        mMotionEvent = me;
        mHitPointValid = false;
        mHitPlaneValid = false;
        mHitPlaneDirectionsValid = false;
        // Velocities are copied only when both arrays are non-null; otherwise they start at zero.
        if (vx != null && vy != null) {
            mVx[0] = vx[0];
            mVy[0] = vy[0];
            mVx[1] = vx[1];
            mVy[1] = vy[1];
        } else {
            mVx[0] = 0;
            mVy[0] = 0;
            mVx[1] = 0;
            mVy[1] = 0;
        }
    }

    protected void init(MotionEvent motionEvent, VelocityTracker velocityTracker) {
        // The caller keeps ownership of motionEvent, so reset will not recycle it.
        init(motionEvent, false, null, null, null, null);
        if (velocityTracker != null) {
            // The argument 1000 makes the tracker report pixels per second. Ids 0 and 1 match the
            // two slots of mVx and mVy.
            velocityTracker.computeCurrentVelocity(1000);
            mVx[0] = velocityTracker.getXVelocity(0);
            mVy[0] = velocityTracker.getYVelocity(0);
            mVx[1] = velocityTracker.getXVelocity(1);
            mVy[1] = velocityTracker.getYVelocity(1);
        }
    }

    protected void setHitTester(HitTester hitTester) {
        mHitTester = hitTester;
        // Unlike init, this requires a non-null tester.
        mHitTester.incRef();
    }

    protected void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * First finds a coarse hit on the world bounding volume of the hit node. When the node is a
     * GeometryNode whose mesh has metadata, the hit is refined with a mesh hit test, and a mesh
     * result of -1 keeps the bounding-volume point. Returns false and zeroes mHitPoint when there
     * is no node, no volume or no intersection.
     */
    private boolean calcHitPoint() {
        boolean result = false;
        SceneNode hitNode = getHitNode();
        if (hitNode != null) {
            BoundingVolume bv = hitNode.getWorldBoundingVolume();
            if (bv != null) {
                if (getHitRay().intersectsWith(bv, mHitPoint)) {
                    result = true;
                    if (hitNode instanceof GeometryNode) {
                        GeometryNode geoNode = (GeometryNode) hitNode;
                        Mesh mesh = geoNode.getMesh();
                        if (mesh != null && mesh.hasMetadata()) {
                            if (mesh.hitTest(getHitRay(), hitNode.getWorldTransform(),
                                    mTmpHitPoint, null) != -1) {
                                mHitPoint.set(mTmpHitPoint);
                            }
                        }
                    }
                }
            }
        }
        if (!result) {
            mHitPoint.set(0, 0, 0);
        }
        return result;
    }

    /**
     * Builds a plane whose normal is the normal of frustum plane 1 and whose distance is the dot
     * product of the hit point with that normal; for normal (0,0,-1) and hit point (1,2,-5) the
     * distance is 5. With no hit point, the negated distance of frustum plane 0 is used instead.
     * Requires a camera.
     */
    private void calcHitPlane() {
        Vector3 hitPoint = getHitPoint();
        Vector3 cn = mCamera.getFrustum().getPlane(1).getNormal();
        if (hitPoint != null) {
            // mHitPoint is the same object that getHitPoint returned here.
            float d = mHitPoint.dot(cn);
            mHitPlane.set(cn, d);
        } else {
            Plane cameraNearPlane = mCamera.getFrustum().getPlane(0);
            mHitPlane.set(cn, -cameraNearPlane.getDistance());
        }
    }

    public MotionEvent getSourceEvent() {
        return mMotionEvent;
    }

    /**
     * Maps a screen x to a fraction of the viewport width; for example, left 100, width 400 and x
     * 300 give 0.5.
     */
    private float getNormalizedX(final float x) {
        return (x - mCamera.getViewPortLeft()) / mCamera.getViewPortWidth();
    }

    private float getNormalizedY(final float y) {
        return (y - mCamera.getViewPortBottom()) / mCamera.getViewPortHeight();
    }

    // Temporary members to avoid allocations during runtime
    private Vector3 mTmpRight = new Vector3();
    private Vector3 mTmpDown = new Vector3();
    private Vector3 mTmpHitPoint = new Vector3();

    /**
     * Projects a screen position onto the hit plane as topLeft + right * nx + down * ny, so nx 0.5
     * and ny 0 give the midpoint of the plane's top edge. The contents of result are overwritten.
     */
    public void getXYZ(final float x, final float y, Vector3 result) {
        final float nx = getNormalizedX(x);
        final float ny = getNormalizedY(y);
        calcHitPlaneDirections();
        result.set(mHitPlaneTopLeft);
        mTmpRight.set(mHitPlaneRight);
        mTmpDown.set(mHitPlaneDown);
        // The copies are scaled so the cached edge vectors stay intact for later calls.
        mTmpRight.mul(nx);
        mTmpDown.mul(ny);
        result.add(mTmpRight);
        result.add(mTmpDown);
    }

    public float getVelocityX() {
        return mVx[0];
    }

    public float getVelocityY() {
        return mVy[0];
    }

    /**
     * Takes a pointer id, unlike getX(int), which takes a pointer index as MotionEvent does.
     */
    public float getVelocityX(int pointerId) {
        return mVx[pointerId];
    }

    public float getVelocityY(int pointerId) {
        return mVy[pointerId];
    }

    /**
     * Get the velocity of the first pointer in world space units.
     */
    public void getVelocity(Vector3 result) {
        getVelocity(0, result);
    }

    /**
     * Get the velocity of the specified pointer in world space units.
     */
    public void getVelocity(int pointerId, Vector3 result) {
        // Scales the plane's full right and down edges by the pixel velocities divided by the
        // viewport width and height.
        final float vx = getVelocityX(pointerId);
        final float vy = getVelocityY(pointerId);
        calcHitPlaneDirections();
        mTmpRight.set(mHitPlaneRight);
        mTmpDown.set(mHitPlaneDown);
        // For example, 800 px/s over a 400 px wide viewport moves twice the plane's width per
        // second along its right edge.
        mTmpRight.mul(vx / mCamera.getViewPortWidth());
        mTmpDown.mul(vy / mCamera.getViewPortHeight());
        result.set(mTmpRight);
        result.add(mTmpDown);
    }

    public float getX() {
        return mMotionEvent.getX();
    }

    public float getY() {
        return mMotionEvent.getY();
    }

    public float getX(int pointerIndex) {
        return mMotionEvent.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return mMotionEvent.getY(pointerIndex);
    }

    /**
     * @return A {@link Plane} that is parallel to the second camera frustum
     *         plane and goes through the 3D position that was hit by the
     *         event. If no 3D object was hit, the distance of the first camera
     *         frustum plane will be used.
     */
    public Plane getHitPlane() {
        // A computed plane stays cached until setValidHit or reset clears the flag.
        if (!mHitPlaneValid) {
            calcHitPlane();
            mHitPlaneValid = true;
        }
        return mHitPlane;
    }

    /**
     * Intersects the hit plane with pairs of frustum side planes (left with top, left with bottom,
     * right with top) to get three corners, then turns the last two into edge vectors by
     * subtracting the top-left corner. Requires a camera and a hit tester, since the plane may
     * need the hit point.
     */
    private void calcHitPlaneDirections() {
        if (!mHitPlaneDirectionsValid) {
            Frustum fr = mCamera.getFrustum();
            Plane plane = getHitPlane();

            Plane topPlane = fr.getPlane(5);
            Plane bottomPlane = fr.getPlane(4);
            Plane leftPlane = fr.getPlane(2);
            Plane rightPlane = fr.getPlane(3);

            plane.getPlaneIntersection(leftPlane, topPlane, mHitPlaneTopLeft);
            plane.getPlaneIntersection(leftPlane, bottomPlane, mHitPlaneDown);
            plane.getPlaneIntersection(rightPlane, topPlane, mHitPlaneRight);

            mHitPlaneRight.sub(mHitPlaneTopLeft);
            mHitPlaneDown.sub(mHitPlaneTopLeft);
            mHitPlaneDirectionsValid = true;
        }
    }

    /**
     * @return The ray that was used to find a hit point.
     */
    public Ray getHitRay() {
        return mHitTester.getHitRay();
    }

    /**
     * @return The 3D point in world space that was hit by this event or null if
     *         no point was hit.
     */
    public Vector3 getHitPoint() {
        // Only a found point is cached. A miss repeats calcHitPoint on every call and returns
        // null.
        if (!mHitPointValid) {
            boolean found = calcHitPoint();
            if (found) {
                mHitPointValid = true;
            } else {
                return null;
            }
        }
        return mHitPoint;
    }

    /**
     * Lazily picks the first node, in hit tester order, whose deepest owning view under mHitView
     * is hittable. A node set by setValidHit is returned as is, and with no hit view the result
     * stays null.
     */
    public SceneNode getHitNode() {
        if (mHitNode == null && mHitView != null) {
            for (int i = 0; i < getNumHitNodes(); i++) {
                SceneNode currentNode = getHitNode(i);
                View3D view = getViewFromNode(mHitView, currentNode);
                if (view != null && view.isHittable()) {
                    mHitNode = currentNode;
                    break;
                }
            }
        }
        return mHitNode;
    }

    /**
     * Get the deepest view in the hierarchy below the given view whose scene
     * node is an ancestor of the target node.
     *
     * @return The {@link View3D} the target node is connected to, or null if
     *         the target node is not below the given view.
     */
    private View3D getViewFromNode(View3D view, SceneNode target) {
        // Children are searched depth first and the first child branch containing the target wins,
        // so the result is the deepest view along that branch. The view's scene node must be
        // non-null.
        SceneNode root = view.getSceneNode();
        if (root.isAncestor(target)) {
            int nrOfChildren = view.getChildCount();
            for (int i = 0; i < nrOfChildren; i++) {
                View3D v = getViewFromNode(view.getChildAt(i), target);
                if (v != null) {
                    return v;
                }
            }
            return view;
        }
        return null;
    }

    public View3D getHitView() {
        return mHitView;
    }

    /**
     * Clearing the flags forces the point, plane and directions to be recomputed for the new hit.
     */
    protected void setValidHit(View3D hitView, SceneNode hitNode) {
        mHitPointValid = false;
        mHitPlaneValid = false;
        mHitPlaneDirectionsValid = false;
        mHitView = hitView;
        mHitNode = hitNode;
    }

    public int getNumHitNodes() {
        return mHitTester.getNumHitNodes();
    }

    public SceneNode getHitNode(int index) {
        return mHitTester.getHitNode(index);
    }

    /**
     * The scaling and rotation flags are set here and cleared only by reset.
     */
    protected void setScaling(float scaleSpan, float focusX, float focusY,
            float prevSpan, float factor) {
        mIsScaling = true;
        mScaleSpan = scaleSpan;
        mScaleFocusX = focusX;
        mScaleFocusY = focusY;
        mScalePrevSpan = prevSpan;
        mScaleFactor = factor;
    }

    protected void setRotationDegrees(float degrees) {
        mIsRotating = true;
        mRotationDegrees = degrees;
    }

    public boolean isScaling() {
        return mIsScaling;
    }

    public boolean isRotating() {
        return mIsRotating;
    }

    public float getScaleSpan() {
        return mScaleSpan;
    }

    public float getScaleFocusX() {
        return mScaleFocusX;
    }

    public float getScaleFocusY() {
        return mScaleFocusY;
    }

    public float getScalePrevSpan() {
        return mScalePrevSpan;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public float getRotationDegrees() {
        return mRotationDegrees;
    }

    /**
     * Releases the hit tester reference and recycles the source event only when this instance owns
     * it. The final null of mMotionEvent also drops a non-owned event, so isValid then returns
     * false.
     */
    private void reset() {
        if (mHitTester != null) {
            mHitTester.decRef();
            mHitTester = null;
        }
        if (mRecycleSourceEvent) {
            mRecycleSourceEvent = false;
            mMotionEvent.recycle();
            mMotionEvent = null;
        }
        mHitNode = null;
        mHitView = null;
        mHitPointValid = false;
        mHitPlaneValid = false;
        mHitPlaneDirectionsValid = false;
        mCamera = null;
        mIsRotating = false;
        mIsScaling = false;
        mMotionEvent = null;
    }

    /**
     * Put this back into the pool. Do not use the object after it's been
     * recycled!
     */
    public void recycle() {
        // A second recycle without reuse from the pool throws, since only init clears mIsRecycled.
        if (mIsRecycled) {
            throw new RuntimeException("MotionEvent3D object (" + this
                    + ") recycled twice.");
        }
        reset();
        mPool.recycle(this);
        mIsRecycled = true;
    }

    /**
     * Offers the event to views from mNextNotifyIdx down to index 0, skipping the view in
     * mIgnoreNotify and views that are not hittable, and stops at the first listener that returns
     * true. Because the index lives in a field, a listener that calls forward during its own
     * callback resumes with the next view. Outside notifyViewList the list is null and this
     * returns false.
     */
    public boolean forward() {
        if (mNotifyViewList != null) {
            while (mNextNotifyIdx >= 0) {
                final View3D v = mNotifyViewList.get(mNextNotifyIdx);
                // Each visited slot in the caller's list is set to null, so the walk consumes the
                // list.
                mNotifyViewList.set(mNextNotifyIdx, null); // Don't hold on to
                                                           // References
                mNextNotifyIdx--;
                // Don't notify the view that is currently handling the event if
                // forwarding is requested.
                if (mIgnoreNotify != v && v.isHittable()) {
                    if (notifyView(mNotifyType, v)) {
                        // The view handled the event.
                        return true;
                    }
                    // Else go on to the next view in the notify list.
                }
            }
        }
        return false;
    }

    /**
     * The list is walked from its last element to its first, and initial is never notified; for a
     * list of three views the walk starts at index 2.
     */
    public boolean notifyViewList(int type, View3D initial, ArrayList<View3D> list) {
        mNotifyType = type;
        mNextNotifyIdx = list.size() - 1;
        mIgnoreNotify = initial;
        mNotifyViewList = list;
        boolean result = forward(); // Do forward once to send the event to the first listener
        mNotifyType = -1;
        mNextNotifyIdx = -1; // Restore
        mIgnoreNotify = null;
        mNotifyViewList = null;
        return result;
    }

    /**
     * Type 0 goes to the touch listener. Types 1 to 9 map to onUp, onDown, onFling, onLongPress,
     * onScroll, onShowPress, onSingleTapUp, onDoubleTap and onSingleTapConfirmed. Other types, and
     * views without the needed listener, yield false.
     */
    private boolean notifyView(int type, View3D view) {
        // Type 0 is a touch event, the other types are gestures
        boolean result = false;
        if (type == 0) {
            OnTouchListener3D listener = view.getTouchListener3D();
            if (listener != null
                    && listener.onTouchEvent(this)) {
                result = true;
            }
        } else {
            OnGestureListener3D gestureListener = view.getGestureListener3D();
            if (gestureListener != null) {
                switch (type) {
                    case 2:
                        result = gestureListener.onDown(this);
                        break;
                    case 3:
                        result = gestureListener.onFling(this);
                        break;
                    case 4:
                        result = gestureListener.onLongPress(this);
                        break;
                    case 5:
                        result = gestureListener.onScroll(this);
                        break;
                    case 6:
                        result = gestureListener.onShowPress(this);
                        break;
                    case 7:
                        result = gestureListener.onSingleTapUp(this);
                        break;
                    case 8:
                        result = gestureListener.onDoubleTap(this);
                        break;
                    case 9:
                        result = gestureListener.onSingleTapConfirmed(this);
                        break;
                    case 1:
                        result = gestureListener.onUp(this);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
}
