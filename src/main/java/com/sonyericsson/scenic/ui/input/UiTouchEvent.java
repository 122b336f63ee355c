package com.sonyericsson.scenic.ui.input;

import android.view.MotionEvent;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Frustum;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;

import java.util.ArrayList;

/**
 * Describes a touch event related to a {@link UiBase}. Here you can access details
 * regarding the touch, e.g. the ray intersection point, over what touch-able UI, over
 * what node, etc.
 */
public class UiTouchEvent {

    /**
     * Flag for log control.
     */
    private static final boolean USE_LOG = false;

    /**
     * Where the ray has hit, if any.
     */
    private Vector3 mWhere = new Vector3();

    /**
     * The hit-ray, if any.
     */
    private Ray mRay = new Ray();

    /**
     * The scene node where we hit, if any.
     */
    private SceneNode mNode;

    /**
     * The notification target (user handler) of the touch event.
     */
    private UiBase mNotifyUi;

    /**
     * The uis to notify, one entry per unique notified ui.
     */
    private ArrayList<UiBase> mNotifyList = new ArrayList<UiBase>();

    /**
     * The hit ui at each intersection, matching the mNotifyList.
     */
    private ArrayList<UiBase> mHitList = new ArrayList<UiBase>();

    /**
     * The hit node at each intersection, matching the mNotifyList.
     */
    private ArrayList<SceneNode> mHitNodeList = new ArrayList<SceneNode>();

    /**
     * The ui that was hit, if any.
     */
    private UiBase mHitUi;

    /**
     * The screen X of the first MotionEvent of the touch.
     */
    private float mFirstX;

    /**
     * The screen Y of the first MotionEvent of the touch.
     */
    private float mFirstY;

    /**
     * Screen viewport left.
     */
    private float mViewportX;

    /**
     * Screen viewport bottom.
     */
    private float mViewportY;

    /**
     * Width of hit viewport.
     */
    private float mViewportW;

    /**
     * Height of hit viewport.
     */
    private float mViewportH;

    /**
     * The last screen X.
     */
    private float mScrX;

    /**
     * The last screen Y.
     */
    private float mScrY;

    /**
     * The delta screen X.
     */
    private float mScrDx;

    /**
     * The delta screen Y.
     */
    private float mScrDy;

    /**
     * The last normalized screen X.
     */
    private float mNormX;

    /**
     * The last normalized screen Y.
     */
    private float mNormY;

    /**
     * The delta normalized screen X.
     */
    private float mNormDx;

    /**
     * The delta normalized screen Y.
     */
    private float mNormDy;

    /**
     * Controls that the touch is captured for this target.
     */
    private UiBase mTouchOwner;

    /**
     * The plane on which the hit ray intersects.
     */
    private Plane mHitPlane = new Plane();

    /**
     * The point where the hit ray intersects the hit plane.
     */
    private Vector3 mHitPlanePoint = new Vector3();

    /**
     * The {@link MotionEvent} which triggered the TouchEvent.
     */
    private MotionEvent mEvent;

    /**
     * Temporary vector used for internal calculations.
     */
    private Vector3 mTmpPlaneRight = new Vector3();

    /**
     * Temporary vector used for internal calculations.
     */
    private Vector3 mTmpPlaneDown = new Vector3();

    /**
     * Temporary vector used for internal calculations.
     */
    private Vector3 mTmpPlaneVec = new Vector3();

    /**
     * The Camera used when performing the touch.
     */
    private Camera mCamera;

    /**
     * Empty constructor, use the set*() functions to set the properties.
     */
    public UiTouchEvent() {
        // Empty
    }

    /**
     * Sets the intersection point and node.
     *
     * @param where The point.
     * @param node The node where the ray hit.
     */
    protected void setHit(Vector3 where, SceneNode node) {
        // Copies the coordinates into the event's own vector, so the caller may reuse where. The
        // node is kept by reference and may be null.
        mWhere.set(where);
        mNode = node;
    }

    /**
     * Set the ui to notify of the touch event.
     *
     * @param ui The ui to notify
     */
    public void setNotifyUi(UiBase ui) {
        // Ignored while a touch owner is set, because getNotifyUi() then returns the owner.
        mNotifyUi = ui;
    }

    /**
     * Set the hit-test UI, which can be different from the target of a
     * touch event.
     *
     * @param ui The touched ui
     */
    protected void setHitUi(UiBase ui) {
        mHitUi = ui;
    }

    /**
     * Clear the intersection notification list.
     */
    protected void clearNotifyList() {
        // All three lists are cleared together, because entries at the same index describe one
        // intersection.
        mNotifyList.clear();
        mHitList.clear();
        mHitNodeList.clear();
    }

    /**
     * Add an intersection for notification, unless the notified ui is already added.
     * @param notify The notified ui
     * @param hit The ui where the notification originated
     * @param node The scene node where the ray hit.
     */
    protected void addNotify(UiBase notify, UiBase hit, SceneNode node) {
        // Only the first intersection per notified ui is kept, and later hits for that ui are
        // dropped whole. This keeps the three lists the same length and index-aligned. contains()
        // compares with equals() and scans the whole list.
        if (!mNotifyList.contains(notify)) {
            mNotifyList.add(notify);
            mHitList.add(hit);
            mHitNodeList.add(node);
        }
    }

    /**
     * Get the list of uis to notify.
     *
     * @return The notification list in the order the intersections were added.
     */
    protected ArrayList<UiBase> getNotifyList() {
        // Returns the live list, not a copy. Adding or removing here without doing the same to the
        // hit lists breaks their index alignment.
        return mNotifyList;
    }

    /**
     * Get the hit ui of every notified intersection.
     *
     * @return The hit ui list.
     */
    protected ArrayList<UiBase> getHitList() {
        return mHitList;
    }

    /**
     * Get the hit node of every notified intersection.
     *
     * @return The hit node list.
     */
    protected ArrayList<SceneNode> getHitNodeList() {
        return mHitNodeList;
    }

    /**
     * Set the viewport associated with this event.
     * @param left Screen left.
     * @param bottom Screen bottom.
     * @param width Width.
     * @param height Height.
     */
    protected void setViewport(float left, float bottom, float width, float height) {
        mViewportX = left;
        mViewportY = bottom;
        mViewportW = width;
        mViewportH = height;
    }

    /**
     * Get the current touch owner.
     *
     * @return The {@link UiBase} which claimed the touch, or null.
     */
    protected UiBase getTouchOwner() {
        return mTouchOwner;
    }

    /**
     * Set the first {@link MotionEvent} which initiated this touch.
     *
     * @param e The first {@link MotionEvent} which initiated this touch.
     */
    protected void setFirstEvent(MotionEvent e) {
        // Only the coordinates are kept, not the event object.
        mFirstX = e.getX();
        mFirstY = e.getY();
    }

    /**
     * Set the motion event that generated the touch.
     *
     * @param e {@link MotionEvent} the motion event that generated the touch.
     */
    protected void setEvent(MotionEvent e) {
        // The reference is kept. getScreenX(), getScreenY() and the no-argument normalized getters
        // read it later and throw NullPointerException if this was never called.
        mEvent = e;
    }

    /**
     * Update the delta values.
     *
     * @param screenDx Delta screen x.
     * @param screenDy Delta screen y.
     * @param normDx Delta normalized x.
     * @param normDy Delta normalized y.
     * @param ignoredDx Not stored.
     * @param ignoredDy Not stored.
     */
    protected void setDxDy(final float screenDx, final float screenDy,
            final float normDx, final float normDy, final float ignoredDx, final float ignoredDy) {
        // The last two arguments are accepted but discarded.
        mScrDx = screenDx;
        mScrDy = screenDy;
        mNormDx = normDx;
        mNormDy = normDy;
    }

    /**
     * Set the hit plane.
     * @param hitPlane The hit plane.
     */
    protected void setHitPlane(Plane hitPlane) {
        // Copied into an owned instance. getHitPlane() returns that instance, so changing it
        // changes the plane used by every hit-plane conversion.
        mHitPlane.set(hitPlane);
    }

    /**
     * Set the hit ray.
     * @param hitRay The hit ray.
     */
    protected void setHitRay(Ray hitRay) {
        // Copied, so the caller may reuse hitRay. getHitRay() hands out the owned copy.
        mRay.set(hitRay);
    }

    /**
     * Get the hit ray.
     *
     * @return The original intersection ray.
     */
    public Ray getHitRay() {
        return mRay;
    }

    /**
     * Get the hit plane.
     *
     * @return The hit plane.
     */
    public Plane getHitPlane() {
        return mHitPlane;
    }

    /**
     * Get a screen x relative to the viewport left edge, divided by the viewport width.
     *
     * @param x The screen X to normalize.
     * @return 0.0f at the viewport left edge, 1.0f at the right edge.
     */
    public float getNormalizedX(float x) {
        // Float division, so a zero width yields infinity or NaN rather than an exception. Points
        // outside the viewport give values below 0 or above 1. Example: left 100, width 400 and x
        // 300 give 0.5.
        return (x - getViewportLeft()) / getViewportWidth();
    }

    /**
     * Get a screen y relative to the viewport bottom, divided by the viewport height.
     *
     * @param y The screen Y to normalize.
     * @return 0.0f at the viewport bottom, 1.0f one viewport height away.
     */
    public float getNormalizedY(float y) {
        // Example: bottom 0, height 800 and y 200 give 0.25. A zero height yields infinity or NaN.
        return (y - getViewportBottom()) / getViewportHeight();
    }

    /**
     * Get the normalized x of the {@link MotionEvent} which generated this event.
     *
     * @return 0.0f at the viewport left edge, 1.0f at the right edge.
     */
    public float getNormalizedX() {
        return (mEvent.getX() - getViewportLeft()) / getViewportWidth();
    }

    /**
     * Get the normalized y of the {@link MotionEvent} which generated this event.
     *
     * @return 0.0f at the viewport bottom, 1.0f one viewport height away.
     */
    public float getNormalizedY() {
        return (mEvent.getY() - getViewportBottom()) / getViewportHeight();
    }

    /**
     * Get the screen X of the {@link MotionEvent} which generated this event.
     *
     * @return The screen X of the {@link MotionEvent} which generated this event.
     */
    public float getScreenX() {
        return mEvent.getX();
    }

    /**
     * Get the screen Y of the {@link MotionEvent} which generated this event.
     *
     * @return The screen y of the {@link MotionEvent} which generated this event.
     */
    public float getScreenY() {
        return mEvent.getY();
    }

    /**
     * Get the change in screen x.
     *
     * @return The change in screen x value since last event.
     */
    public float getScreenDx() {
        return mScrDx;
    }

    /**
     * Get the change in screen y.
     *
     * @return The change in screen y value since last event.
     */
    public float getScreenDy() {
        return mScrDy;
    }

    /**
     * Get the change in normalized x.
     *
     * @return The change in x since last event.
     */
    public float getNormalizedDx() {
        return mNormDx;
    }

    /**
     * Get the change in normalized y.
     *
     * @return The change in y since last event.
     */
    public float getNormalizedDy() {
        return mNormDy;
    }

    /**
     * The change in x along the hit plane since last touch event.
     *
     * @return The change in x along the hit plane since last touch event.
     */
    public float getHitPlaneDx() {
        // Requires setCamera() and setHitPlane() to have been called. The stored screen delta is
        // converted the same way as a screen X.
        return getHitPlaneXFromScreen(mScrDx);
    }

    /**
     * The change in y along the hit plane since last touch event.
     *
     * @return The change in y along the hit plane since last touch event.
     */
    public float getHitPlaneDy() {
        return getHitPlaneYFromScreen(mScrDy);
    }

    /**
     * Get viewport left edge.
     *
     * @return Viewport left edge.
     */
    protected float getViewportLeft() {
        return mViewportX;
    }

    /**
     * Get viewport bottom edge.
     *
     * @return Viewport bottom edge.
     */
    protected float getViewportBottom() {
        return mViewportY;
    }

    /**
     * Get viewport height.
     *
     * @return Viewport height.
     */
    protected float getViewportHeight() {
        return mViewportH;
    }

    /**
     * Get viewport width.
     *
     * @return Viewport width.
     */
    protected float getViewportWidth() {
        return mViewportW;
    }

    /**
     * Get the first screen X of the {@link MotionEvent} which initiated
     * the touch.
     *
     * @return The first screen X of the {@link MotionEvent} which initiated
     * the touch.
     */
    public float getFirstEventX() {
        return mFirstX;
    }

    /**
     * Get the first screen Y of the {@link MotionEvent} which initiated
     * the touch.
     *
     * @return The first screen Y of the {@link MotionEvent} which initiated
     * the touch.
     */
    public float getFirstEventY() {
        return mFirstY;
    }

    /**
     * Get the {@link MotionEvent} which generated this event.
     *
     * @return The {@link MotionEvent} which generated this event.
     */
    public MotionEvent getEvent() {
        return mEvent;
    }

    /**
     * Get the hit point of the ray cast.
     *
     * @return The hit point of the ray cast.
     */
    public Vector3 getHitPoint() {
        return mWhere;
    }

    /**
     * Get the associated {@link UiBase}; the touch owner if the touch is claimed.
     *
     * @return The associated {@link UiBase}.
     */
    protected UiBase getNotifyUi() {
        // A claimed touch overrides the notify ui, so events go to the owner until it releases the
        // claim.
        if (mTouchOwner == null) {
            return mNotifyUi;
        } else {
            return mTouchOwner;
        }
    }

    /**
     * Get the hit {@link UiBase}.
     *
     * @return The hit {@link UiBase}.
     */
    public UiBase getHitUi() {
        return mHitUi;
    }

    /**
     * Get the hit scene node, may be null if the touch did not intersect a node.
     *
     * @return The hit scene node, may be null if the touch did not intersect a node.
     */
    public SceneNode getHitNode() {
        return mNode;
    }

    /**
     * Claim the touch for a target. A touch already claimed by another target
     * is not taken over.
     *
     * @param target The {@link UiBase} which claims the touch.
     */
    public void claimTouch(UiBase target) {
        // A repeat claim by the current owner has no effect. A different target cannot take the
        // claim until it is released.
        if (mTouchOwner == null || mTouchOwner == target) {
            mTouchOwner = target;
            logD("claimTouch: Touch claimed by " + target);
        } else {
            logW("claimTouch: Touch already claimed.");
        }
    }

    /**
     * Release a claim earlier done with {@link #claimTouch(UiBase)}.
     * @param target The UI to release the touch claim from.
     */
    public void releaseTouch(UiBase target) {
        // Only the current owner can release the claim; calls from any other target leave it
        // unchanged.
        if (mTouchOwner == target) {
            mTouchOwner = null;
            logD("claimTouch: Touch released by " + target);
        } else {
            logW("releaseTouch: Touch not claimed by " + target + ".");
        }
    }

    /**
     * Perform a touch claim check.
     * @return Whether the touch is captured.
     */
    public boolean isClaimed() {
        return mTouchOwner != null;
    }

    /**
     * Force a release of touch claim.
     */
    protected void releaseTouchClaim() {
        // Clears the owner no matter who holds it, unlike releaseTouch().
        mTouchOwner = null;
        logD("claimTouch: Touch released.");
    }

    @Override
    public String toString() {
        // Reports mNotifyUi directly, not the touch owner that getNotifyUi() would return.
        return "where: " + mWhere + " node: " + mNode + " ui: " + mNotifyUi;
    }

    // Logging is disabled.
    private static void logD(String message) {
    }

    /**
     * Nothing is written, but callers still build the message strings.
     */
    private static void logW(String message) {
    }

    /**
     * Set screen coordinate info.
     * @param x Screen X.
     * @param y Screen Y.
     */
    protected void setHitScreenXY(float x, float y) {
        // First set D values
        mScrDx = mScrX - x;
        // Each delta is the previous value minus the new one, so moving from 100 to 130 gives -30.
        // Before the first call the previous values are 0, so the first deltas are -x and -y.
        mScrDy = mScrY - y;

        // Then set new X/Y
        mScrX = x;
        mScrY = y;

        // Uses the current viewport, so setViewport() must run before this for the normalized
        // values to match the screen values.
        final float normX = getNormalizedX(x);
        final float normY = getNormalizedY(y);

        // Same previous-minus-new convention as the screen deltas.
        mNormDx = mNormX - normX;
        mNormDy = mNormY - normY;
        // Then set new normalized X/Y
        mNormX = normX;
        mNormY = normY;
    }

    /**
     * Set hit point with hit plane.
     * @param point Hit point with hit plane.
     */
    protected void setHitPlanePoint(Vector3 point) {
        mHitPlanePoint.set(point);
    }

    /**
     * Get hit point with hit plane.
     * @return Hit point with hit plane.
     */
    public Vector3 getHitPlanePoint() {
        return mHitPlanePoint;
    }

    /**
     * Get the world coordinates for a X/Y hit coordinate. X/Y need to be on hitPlane plane.
     *
     * @param screenX Screen X.
     * @param screenY Screen Y
     * @param point Container for the calculated hit point plane-x.
     */
    public void getHitPlanePointFromScreenXY(final float screenX, final float screenY,
            final Vector3 point) {
        // Get normalized X/Y
        final float normalizedX = getNormalizedX(screenX);
        final float normalizedY = getNormalizedY(screenY);

        // Calc view X/Y and project on plane, using frustum plane indices 2 to 5
        final Frustum frustum = mCamera.getFrustum();

        // Edge along the hit plane, from where planes 2 and 5 meet it to where planes 3 and 5 meet
        // it. Requires setCamera(). The temporary vectors are shared with the two single-axis
        // conversions, so these calls must not run concurrently.
        mHitPlane.getPlaneIntersection(frustum.getPlane(3),
                frustum.getPlane(5), mTmpPlaneRight);
        mHitPlane.getPlaneIntersection(frustum.getPlane(2),
                frustum.getPlane(5), mTmpPlaneVec);
        mTmpPlaneRight.sub(mTmpPlaneVec);

        // Second edge, from the same corner (planes 2 and 5) to where planes 2 and 4 meet the hit
        // plane.
        mHitPlane.getPlaneIntersection(frustum.getPlane(2),
                frustum.getPlane(4), mTmpPlaneDown);
        mTmpPlaneDown.sub(mTmpPlaneVec);

        // Each edge is scaled by its viewport fraction. For example, 0.5 and 0.25 give half the
        // first edge plus a quarter of the second.
        mTmpPlaneRight.mul(normalizedX);
        mTmpPlaneDown.mul(normalizedY);

        // Get plane-x "world coordinates"

        point.set(mTmpPlaneRight);
        // The result is measured from the corner where planes 2 and 5 meet the hit plane; that
        // corner point is not added.
        point.add(mTmpPlaneDown);
    }

    /**
     * Get the world coordinate of a screen X.
     *
     * @param screenX Screen X.
     * @return World coordinate of screen X.
     */
    public float getHitPlaneXFromScreen(final float screenX) {
        final float nromX = getNormalizedX(screenX);

        // Calc view X and project on hitPlane
        final Frustum frustum = mCamera.getFrustum();

        // Same edge as in getHitPlanePointFromScreenXY(), overwriting the shared temporaries.
        mHitPlane.getPlaneIntersection(frustum.getPlane(3),
                frustum.getPlane(5), mTmpPlaneRight);
        mHitPlane.getPlaneIntersection(frustum.getPlane(2),
                frustum.getPlane(5), mTmpPlaneVec);
        mTmpPlaneRight.sub(mTmpPlaneVec);

        mTmpPlaneRight.mul(nromX);

        // The length carries the sign of the normalized X
        final float planeWorldX = mTmpPlaneRight.length();
        // length() is never negative, so the sign of the normalized value is restored here.
        // Example: an edge length of 8 and a normalized X of -0.25 give -2.
        return nromX < 0.0f ? -planeWorldX : planeWorldX;
    }

    /**
     * Get the world coordinate of a screen Y.
     *
     * @param screenY Screen y.
     * @return World coordinate of screen Y.
     */
    public float getHitPlaneYFromScreen(final float screenY) {
        final float normalizedY = getNormalizedY(screenY);

        // Calc view Y and project on hitPlane
        final Frustum frustum = mCamera.getFrustum();

        // Same downward edge as in getHitPlanePointFromScreenXY().
        mHitPlane.getPlaneIntersection(frustum.getPlane(2),
                frustum.getPlane(4), mTmpPlaneDown);
        mHitPlane.getPlaneIntersection(frustum.getPlane(2),
                frustum.getPlane(5), mTmpPlaneVec);
        mTmpPlaneDown.sub(mTmpPlaneVec);

        mTmpPlaneDown.mul(normalizedY);

        // The length carries the sign of the normalized Y
        final float planeWorldY = mTmpPlaneDown.length();
        // The sign is restored as for X, because length() drops it.
        return normalizedY < 0.0f ? -planeWorldY : planeWorldY;
    }

    /**
     * Get x of the hit point on the hit plane.
     *
     * @return Hitpoint on plane-x
     */
    public float getHitPlaneX() {
        return mHitPlanePoint.x;
    }

    /**
     * Get y of the hit point on the hit plane.
     *
     * @return Hitpoint on plane-y
     */
    public float getHitPlaneY() {
        return mHitPlanePoint.y;
    }

    /**
     * Set the Camera associated with this Touch Event.
     * @param camera The camera.
     */
    protected void setCamera(final Camera camera) {
        // Every hit-plane conversion dereferences the camera, so it must be set before any of them
        // is called.
        mCamera = camera;
    }

    /**
     * Get the Camera associated with the Touch Event.
     * @return The camera.
     */
    protected Camera getCamera() {
        return mCamera;
    }
}
