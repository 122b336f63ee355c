package com.sonyericsson.scenic.ui.input;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.IntersectionTester;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;
import com.sonyericsson.scenic.ui.OnGestureListenerEx;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.util.DepthSorter;
import com.sonyericsson.scenic.view.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for sequencing events and find the correct hits along
 * with it.
 */
public class UiDispatcher implements OnGestureListenerEx, RotateGestureDetector.OnRotateGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * Logging switch; while false, every log call guarded by it is dropped.
     */
    private static final boolean USE_LOG = false;

    private static final String TAG = "UiDispatcher";

    private UiBase mUiRoot = null;

    /**
     * Ui that accepted onHoverEnter. While null, the next hovered hit is offered an enter;
     * otherwise hovers are reported as move or exit.
     */
    private UiBase mUiHoverIn = null;

    private Ray mRay = new Ray();

    private Vector3 mVec3 = new Vector3();

    private UiTouchEvent mTouchEvent = new UiTouchEvent();

    /**
     * Null when the last hit found nothing. When set, it is the shared mTouchEvent returned by
     * hitUi. While claimed, it stays pinned to the same ui across moves.
     */
    private UiTouchEvent mTrackEvent = null;

    private UiMultiTouchEvent mMultiTouchEvent = new UiMultiTouchEvent();

    /**
     * True only after the notify ui returned true from onBeginMultiTouch. It gates onMultiTouch
     * and onEndMultiTouch, so an end is sent at most once per begin.
     */
    private boolean mTrackMultiTouch = false;

    private GestureDetector mGestureDetector;

    private RotateGestureDetector mRotateDetector;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Set by onLongPress and cleared by onUp. While set, moves are turned into onScroll calls
     * here, because GestureDetector reports no scrolls after a long press.
     */
    private MotionEvent mLongPress = null;

    private float mLongPressX;

    private float mLongPressY;

    private ScenicGLSurfaceView mSurfaceView;

    private DepthSorter mDepthSorter = new DepthSorter();

    /**
     * Scratch list, cleared before every intersection pass. Its contents are only valid until the
     * next hit test.
     */
    private ArrayList<SceneNode> mTmpHitNodeList = new ArrayList<SceneNode>();

    /**
     * One-element array so the recursive hitRecurseFind can raise a flag that every caller up the
     * stack sees.
     */
    private boolean[] mIgnoredTouch = new boolean[1];

    /**
     * Constructor
     *
     * @param context - the context used to create the detectors.
     * @param view - the surface view to receive touch events from.
     */
    public UiDispatcher(Context context, ScenicGLSurfaceView view) {
        setUiRoot(null);
        mGestureDetector = new GestureDetector(context, this);
        mRotateDetector = new RotateGestureDetector(context, this);
        mScaleDetector = new ScaleGestureDetector(context, this);

        mSurfaceView = view;
        // Replaces any touch listener already on the view; destroy() removes it again.
        mSurfaceView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs before the gesture detector, so mTrackEvent is refreshed for this position before
        // onDown and the other callbacks read it.
        onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Hacking in a fix to get the release event even
        // if the up motion did not trigger a gesture...
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Sends onUp on every ACTION_UP, so a claim is released even when the detector reports
            // no gesture for the release.
            onUp(event);
        }
        // Consumes every event so the view keeps delivering the rest of the gesture.
        return true;
    }

    /**
     * Hover event handling.
     *
     * @param event the hover event.
     * @return always true.
     */
    public boolean onHoverEvent(MotionEvent event) {
        int action = event.getAction();
        // A hover exit only drops tracking. No onHoverExit is sent from this branch.
        if (mTrackEvent != null && action == MotionEvent.ACTION_HOVER_EXIT) {
            // 1: cleanup
            mTrackEvent.setNotifyUi(null);
            mTrackEvent = null; // Setting to null, find a new one next time.
            mUiHoverIn = null;
            return true;
        }

        // 2: check if we need to find another hit or should just track it.
        mTrackEvent = updateHit(event.getX(), event.getY());

        if (mTrackEvent != null) {
            mTrackEvent.setFirstEvent(event);
            mTrackEvent.setEvent(event);

            // Get list of listeners and iterate them in order.
            ArrayList<UiBase> notifyList = mTrackEvent.getNotifyList();
            ArrayList<UiBase> hitList = mTrackEvent.getHitList();
            ArrayList<SceneNode> sceneHitList = mTrackEvent.getHitNodeList();
            boolean handled = false;
            final int SIZE = notifyList.size();
            // The notify, hit and node lists are parallel, built by addNotify, so one index refers
            // to the same entry in all three. The loop stops at the first ui that handles the
            // event.
            for (int i = 0; !handled && i < SIZE; i++) {

                mTrackEvent.setHitUi(hitList.get(i));
                mTrackEvent.setNotifyUi(notifyList.get(i));

                // Update the event info
                SceneNode node = sceneHitList.get(i);
                IntersectionTester.findLeafIntersection(mTrackEvent.getHitRay(), node, mVec3);
                mTrackEvent.setHit(mVec3, node);

                // The hit plane has the frustum plane 1 normal and passes through the hit point.
                // Its distance is dot(point, normal); for example normal (0,0,1) and point (2,3,5)
                // give 5.
                Vector3 planeNormal = mTrackEvent.getCamera().getFrustum().getPlane(1).getNormal();
                mTrackEvent.getHitPlane().set(planeNormal, mVec3.dot(planeNormal));
                mTrackEvent.getHitRay().getIntersectionPoint(mTouchEvent.getHitPlane(), mVec3);
                mTrackEvent.setHitPlanePoint(mVec3);

                // An enter goes only to the first ui that accepts it. A hit on a different ui
                // sends onHoverExit to the current notify ui and clears mUiHoverIn, so an enter
                // can follow on the next hover event.
                if (mUiHoverIn == null) {
                    handled = notifyList.get(i).onHoverEnter(mTrackEvent);
                    if (handled) {
                        mUiHoverIn = mTrackEvent.getHitUi();
                    }
                } else {
                    if (mTrackEvent.getHitUi().equals(mUiHoverIn)) {
                        notifyList.get(i).onHoverMove(mTrackEvent);
                    } else {
                        notifyList.get(i).onHoverExit(mTrackEvent);
                        mUiHoverIn = null;
                    }
                    // Once something is hovered, the first entry always counts as handled, so only
                    // index 0 is visited.
                    handled = true;
                }
            }
            // We lost

            if (!handled) {
                // Nobody took the event, so tracking is dropped and the next event runs a full hit
                // test.
                mTrackEvent.setNotifyUi(null);
                mTrackEvent = null;
            }
        }

        return true;
    }

    public void destroy() {
        // After this, updateHit and hitUi return null because the root is gone.
        mSurfaceView.setOnTouchListener(null);
        mSurfaceView = null;
        setUiRoot(null);
        mGestureDetector = null;
        mRotateDetector = null;
        mScaleDetector = null;
        mLongPress = null;
    }

    /**
     * Must be called in order to get multiple touches. Feeds the rotate and
     * scale detectors and notifies the tracked ui of multi touch events.
     *
     * @param event the touch event.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        // This is just a quick implementation that bypasses the gesture
        // detector and turns the touch event directly to the current
        // tracked event...
        // Works ok, but the gesture detector provides more, this is more a
        // work around for a lacking event system

        MotionEvent tmpLongPress = mLongPress;
        // Update multi touch if we have an event.
        if (mTrackEvent != null && mTrackEvent.isClaimed()) {
            // The reset comes before the detectors run. Scale 1 and rotation 0 therefore stand
            // unless a detector callback writes new values during this event.
            mTrackEvent.setEvent(event);
            mMultiTouchEvent.reset();
            mMultiTouchEvent.setViewport(
                    mTrackEvent.getViewportLeft(),
                    mTrackEvent.getViewportBottom(),
                    mTrackEvent.getViewportWidth(),
                    mTrackEvent.getViewportHeight());
            // Detector callbacks write into mMultiTouchEvent, so they must run after the reset and
            // before the begin/end flags are read below.
            mRotateDetector.onTouchEvent(event);
            mScaleDetector.onTouchEvent(event);
            mMultiTouchEvent.setEvent(mTrackEvent);
            if (event.getPointerCount() > 1) {

                // Only the rotate detector sets the first/last flags, so multi-touch begin and end
                // follow the rotate gesture.
                if (mMultiTouchEvent.isFirst()) {
                    mTrackMultiTouch = mTrackEvent.getNotifyUi().onBeginMultiTouch(mMultiTouchEvent);
                } else if (mTrackMultiTouch && mMultiTouchEvent.isLast()) {
                    mTrackEvent.getNotifyUi().onEndMultiTouch(mMultiTouchEvent);
                    mTrackMultiTouch = false;
                } else if (mTrackMultiTouch) {
                    mTrackEvent.getNotifyUi().onMultiTouch(mMultiTouchEvent);
                }

            } else if (mTrackMultiTouch) {
                // Dropping back to one pointer ends the multi-touch even if no end was reported by
                // a detector.
                mTrackMultiTouch = false;
                mTrackEvent.getNotifyUi().onEndMultiTouch(mMultiTouchEvent);
            }

        }
        if (tmpLongPress != null) {
            // Distance is previous minus current, the same sign as GestureDetector scrolls; x
            // going from 100 to 90 gives dx 10.
            float dx = mLongPressX - event.getX();
            float dy = mLongPressY - event.getY();
            if (Math.abs(dx) > 0.0f || Math.abs(dy) > 0.0f) {
                onScroll(mLongPress, event, dx, dy);
                mLongPressX = event.getX();
                mLongPressY = event.getY();
            }
        }

        // Get the hit again (not needed if onUp but...)
        mTrackEvent = updateHit(event.getX(), event.getY());

    }

    @Override
    public boolean onUp(MotionEvent e1) {
        // Ends any long-press scrolling. Releasing the claim lets the next updateHit run a full
        // hit test.
        mLongPress = null;
        if (mTrackEvent != null && mTrackEvent.isClaimed()) {
            mTrackEvent.setEvent(e1);
            mTrackEvent.getNotifyUi().onUp(mTrackEvent);
            mTrackEvent.releaseTouchClaim();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e1) {
        // Compile a list of who would like to handle the
        // event (in order, manners and such) and if someone
        // in the list handles it, then the event is claimed

        if (mTrackEvent != null) {
            mTrackEvent.setFirstEvent(e1);
            mTrackEvent.setEvent(e1);

            // Get list of listeners and iterate them in order.
            ArrayList<UiBase> notifyList = mTrackEvent.getNotifyList();
            ArrayList<UiBase> hitList = mTrackEvent.getHitList();
            ArrayList<SceneNode> sceneHitList = mTrackEvent.getHitNodeList();
            boolean handled = false;
            final int SIZE = notifyList.size();
            // Also stops when a ui claims the event inside its onDown.
            for (int i = 0; !handled && i < SIZE && !mTrackEvent.isClaimed(); i++) {

                mTrackEvent.setHitUi(hitList.get(i));
                mTrackEvent.setNotifyUi(notifyList.get(i));

                // Update the event info
                SceneNode node = sceneHitList.get(i);
                IntersectionTester.findLeafIntersection(mTrackEvent.getHitRay(), node, mVec3);
                mTrackEvent.setHit(mVec3, node);

                Vector3 planeNormal = mTrackEvent.getCamera().getFrustum().getPlane(1).getNormal();
                mTrackEvent.getHitPlane().set(planeNormal, mVec3.dot(planeNormal));
                mTrackEvent.getHitRay().getIntersectionPoint(mTouchEvent.getHitPlane(), mVec3);
                mTrackEvent.setHitPlanePoint(mVec3);

                handled = notifyList.get(i).onDown(mTrackEvent);

            }
            // No ui handled the down, so tracking is dropped and later gesture callbacks do
            // nothing.
            if (!handled) {
                // We lost
                mTrackEvent.setNotifyUi(null);
                mTrackEvent = null;
            }

            // Return true so that we get called next time as well.
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Gesture callbacks only forward once a notify ui has been set by onDown or a hover.
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e2);
            mTrackEvent.getNotifyUi().onFling(mTrackEvent, velocityX, velocityY);
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onLongPress(mTrackEvent);
        }
        mLongPressX = e.getX();
        mLongPressY = e.getY();
        mLongPress = e;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e2);
            mTrackEvent.getNotifyUi().onScroll(mTrackEvent, distanceX, distanceY);
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onShowPress(mTrackEvent);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onSingleTapUp(mTrackEvent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onDoubleTap(mTrackEvent);
            // A double tap or a confirmed single tap ends the gesture by releasing the claim.
            mTrackEvent.releaseTouchClaim();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onDoubleTapEvent(mTrackEvent);
            mTrackEvent.releaseTouchClaim();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mTrackEvent != null && mTrackEvent.getNotifyUi() != null) {
            mTrackEvent.setEvent(e);
            mTrackEvent.getNotifyUi().onSingleTapConfirmed(mTrackEvent);
            mTrackEvent.releaseTouchClaim();
            return true;
        }
        return false;
    }

    @Override
    public void onRotate(RotateGestureDetector detector) {
        mMultiTouchEvent.set(detector);
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        mMultiTouchEvent.setBegin(detector);
        // Returns true so the rotate detector keeps reporting this gesture.
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        mMultiTouchEvent.setEnd(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mMultiTouchEvent.set(detector);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mMultiTouchEvent.setBegin(detector);
        // Return true to receive motion events to make sure that
        // the onRotate doesn't get confused...
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mMultiTouchEvent.setEnd(detector);
    }

    /**
     * Returns null when there is no root ui, root node or camera. An unclaimed or missing event
     * gets a full hitUi. A claimed event keeps its ui; only the ray and the hit node are
     * refreshed.
     */
    private UiTouchEvent updateHit(float x, float y) {
        UiBase rootUi = getUiRoot();
        if (rootUi == null) {
            return null;
        }
        SceneNode rootNode = rootUi.getRoot();
        if (rootNode == null) {
            return null;
        }
        Camera camera = rootNode.findCamera();
        if (camera == null) {
            return null;
        }
        if (mTrackEvent != null) {
            if (!mTrackEvent.isClaimed()) {
                // Update all the last/new data
                mTrackEvent = hitUi(x, y);
                return mTrackEvent;
            }
        } else {
            // Do it the expensive way, giving away an instance for adoption
            mTrackEvent = hitUi(x, y);
            return mTrackEvent;
        }
        // We are claimed by someone,
        // just update coordinates since the scene might have changed.

        // Update the ray.
        camera.calculateHitRayScreen(x, y, mRay);
        mTrackEvent.setHitRay(mRay);

        SceneNode pick = mTrackEvent.getHitNode();

        mTmpHitNodeList.clear();
        IntersectionTester.findAllLeafIntersections(mRay, getUiRoot().getRoot(), mTmpHitNodeList);
        // Sorted nearest first, so the first matching node in the search below is the closest one.
        mDepthSorter.sort(camera, mTmpHitNodeList, DepthSorter.SORT_CLOSEST_FIRST);

        // Try to reuse the existing hit
        if (pick != null) {
            // Keeps the original node while it is still under the ray.
            if (mTmpHitNodeList.contains(pick)) {
                // Uses the same hit as last time...
                mTrackEvent.setHit(mVec3, pick);
            } else {
                boolean found = false;
                // Try to find a similar hit to the original found hit
                for (int i = 0; !found && i < mTmpHitNodeList.size(); i++) {
                    SceneNode node = mTmpHitNodeList.get(i);
                    // Otherwise takes the nearest node in the same subtree, ancestor or
                    // descendant, so a drag stays on the pressed object. If none matches, the hit
                    // node is left unchanged.
                    if (node.isAncestor(pick) || pick.isAncestor(node)) {
                        mTrackEvent.setHit(mVec3, node);
                        found = true;
                    }
                }

            }
        } else {
            // Should not happen
            mTrackEvent.setHit(mVec3, mTrackEvent.getHitNode());
        }

        return mTrackEvent;
    }

    /**
     * This method is sorting the hits and collecting the ui to notify for each
     * of them, front to back.
     *
     * @param x the x screen position
     * @param y the y screen position
     * @return the hit ui,
     * with hit ray and hit node/vector set.
     */
    private UiTouchEvent hitUi(float x, float y) {
        // Every call overwrites and returns the one shared mTouchEvent. It returns null when
        // nothing intersects the ray.
        UiBase rootUi = getUiRoot();
        if (rootUi == null) {
            return null;
        }
        SceneNode rootNode = rootUi.getRoot();
        if (rootNode == null) {
            return null;
        }
        Camera camera = rootNode.findCamera();
        if (camera == null) {
            return null;
        }
        // Update the ray.
        camera.calculateHitRayScreen(x, y, mRay);

        mTmpHitNodeList.clear();
        IntersectionTester.findAllLeafIntersections(mRay, getUiRoot().getRoot(), mTmpHitNodeList);
        mDepthSorter.sort(camera, mTmpHitNodeList, DepthSorter.SORT_CLOSEST_FIRST);
        final int SIZE = mTmpHitNodeList.size();
        if (SIZE == 0) {
            return null;
        }

        // The notify list is rebuilt from scratch for each hit test.
        mTouchEvent.clearNotifyList();
        for (int i = 0; i < SIZE; i++) {
            SceneNode node = mTmpHitNodeList.get(i);
            // check all ui nodes? in view if root node is in its sub tree
            mIgnoredTouch[0] = false;
            hitRecurseFind(node, getUiRoot(), mTouchEvent, mIgnoredTouch);
        }
        mTouchEvent.setViewport(
                camera.getViewPortLeft(), camera.getViewPortBottom(),
                camera.getViewPortWidth(), camera.getViewPortHeight());
        mTouchEvent.setHitRay(mRay);
        mTouchEvent.setHitScreenXY(x, y);
        mTouchEvent.setCamera(camera);
        return mTouchEvent;
    }

    /**
     * Depth first: returns the deepest ui whose root contains the node, or null. Entries are added
     * after recursion, innermost first, and each parent is paired with the deepest ui. With R
     * above A above B and the node in B, entries are (B,B), (A,B), (R,B).
     */
    private UiBase hitRecurseFind(
            SceneNode node, UiBase base, UiTouchEvent event, boolean[] ignored) {
        if (base.getRoot().isAncestor(node) && !ignored[0]) {
            List<UiBase> children = base.getChildren();
            final int SIZE = children.size();
            UiBase tmp = null;
            // Stops at the first child containing the node; later siblings are not searched.
            for (int i = 0; i < SIZE && tmp == null && !ignored[0]; i++) {
                tmp = hitRecurseFind(node, children.get(i), event, ignored);
            }
            if (tmp == null) {
                // If we have nothing found, then we might want this piece.
                if (base.isTouchDisabled(node)) {
                    // Once raised, the flag stays up, so this ui and all its ancestors add no
                    // entries for this node.
                    ignored[0] = true;
                }
                tmp = base;
            }
            // If any child wants to handle it, then their parent should be included
            if (!ignored[0] && base.isTouchable()) {
                event.addNotify(base, tmp, node);
            }
            return tmp;
        }
        return null;
    }

    public void setUiRoot(UiBase uiRoot) {
        mUiRoot = uiRoot;
    }

    public UiBase getUiRoot() {
        return mUiRoot;
    }

}
