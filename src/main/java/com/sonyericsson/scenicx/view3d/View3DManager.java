package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.util.ObjectPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The View3D manager class is responsible for propagating input events to the managed views, and
 * also managing some object states.
 * It also manages some actions necessary for view handling, such as adding views, that must be done
 * at certain points in the calling hierarchy.
 */
public class View3DManager implements View.OnTouchListener, OnGestureListener3D, OnTouchListener3D {

    /**
     * Each TOUCH_* value is an index into mClaimTargets and mClaimReleaseOnUp, and also the shift
     * for the matching public ON_* flag. For example, TOUCH_ON_SCROLL = 5 gives ON_SCROLL = 1 << 5
     * = 32. Keep the indices contiguous from 0.
     */
    protected static final int TOUCH_ON_TOUCH = 0;
    protected static final int TOUCH_ON_UP = 1;
    protected static final int TOUCH_ON_DOWN = 2;
    protected static final int TOUCH_ON_FLING = 3;
    protected static final int TOUCH_ON_LONGPRESS = 4;
    protected static final int TOUCH_ON_SCROLL = 5;
    protected static final int TOUCH_ON_SHOWPRESS = 6;
    protected static final int TOUCH_ON_SINGLETAPUP = 7;
    protected static final int TOUCH_ON_DOUBLETAP = 8;
    protected static final int TOUCH_ON_SINGLETAPCONFIRMED = 9;
    /**
     * Sizes both claim arrays and bounds the bit loops in claimTouch, releaseTouch and onUp. It
     * must stay one past the highest TOUCH_* index, or a new type would be ignored by those loops
     * and overflow the arrays.
     */
    protected static final int TOUCH_NUM_TYPES = 10;

    /**
     * Constant to indicate the onTouchEvent event.
     */
    public static final int ON_TOUCH = 1 << TOUCH_ON_TOUCH;

    /**
     * Constant to indicate the onUp event.
     */
    public static final int ON_UP = 1 << TOUCH_ON_UP;

    /**
     * Constant to indicate the onDown event.
     */
    public static final int ON_DOWN = 1 << TOUCH_ON_DOWN;

    /**
     * Constant to indicate the onFling event.
     */
    public static final int ON_FLING = 1 << TOUCH_ON_FLING;

    /**
     * Constant to indicate the onLongPress event.
     */
    public static final int ON_LONGPRESS = 1 << TOUCH_ON_LONGPRESS;

    /**
     * Constant to indicate the onScroll event.
     */
    public static final int ON_SCROLL = 1 << TOUCH_ON_SCROLL;

    /**
     * Constant to indicate the onShowPress event.
     */
    public static final int ON_SHOWPRESS = 1 << TOUCH_ON_SHOWPRESS;

    /**
     * Constant to indicate the onSingleTapUp event.
     */
    public static final int ON_SINGLETAPUP = 1 << TOUCH_ON_SINGLETAPUP;

    /**
     * Constant to indicate the onDoubleTap event.
     */
    public static final int ON_DOUBLETAP = 1 << TOUCH_ON_DOUBLETAP;

    /**
     * Constant to indicate the onSingleTapConfirmed event.
     */
    public static final int ON_SINGLETAPCONFIRMED = 1 << TOUCH_ON_SINGLETAPCONFIRMED;

    /**
     * Constant indicating all touch events.
     */
    public static final int ALL_TOUCH_FLAGS = ON_TOUCH | ON_UP | ON_DOWN | ON_FLING |
        ON_LONGPRESS | ON_SCROLL | ON_SHOWPRESS | ON_SINGLETAPUP | ON_DOUBLETAP |
        ON_SINGLETAPCONFIRMED;

    private HashMap<String, Object> mProperties;
    private Context mContext;
    /**
     * While this count is zero, handleTouch drops every gesture type but still dispatches
     * ON_TOUCH. The add and remove calls must stay paired, because nothing clamps the count.
     */
    private int mNumGestureListeners = 0;
    private ScenicEngine mEngine;
    private ResourceLibrary mLibrary;
    private GestureDetector3D mGestureDetector3D;
    private ViewGroup mViewGroup;
    private boolean mUseViews;
    private View3D mRootView3D;
    private SceneNode mRoot;
    /**
     * Views are dropped from this list once their callUpdateListeners returns false.
     */
    private ArrayList<View3D> mUpdateListeners = new ArrayList<View3D>();
    private Camera mViewCamera;
    private boolean mIsDestroyed;
    private View mParentView;
    private ArrayList<OnMissedTouchListener3D> mMissedTouchListeners =
        new ArrayList<OnMissedTouchListener3D>();
    /**
     * These two arrays are parallel and indexed by TOUCH_*. A null slot means no claim for that
     * type. Both arrays are null after destroy().
     */
    private View3D[] mClaimTargets = new View3D[TOUCH_NUM_TYPES];
    private boolean[] mClaimReleaseOnUp = new boolean[TOUCH_NUM_TYPES];
    /**
     * This scratch list is shared by nested broadcasts. Each call only reads and removes the
     * entries it appended after oldSize.
     */
    private ArrayList<View3D> mAppEventNotifyList = new ArrayList<View3D>();
    /**
     * Reused by every notifyTouchTree call and cleared at its start, so it only holds the current
     * ancestor chain.
     */
    private ArrayList<View3D> mNotifyViewList = new ArrayList<View3D>();
    private ObjectPool<HitTester> mView3DHitTesterPool;
    private ObjectPool<AppEvent> mAppEventPool;

    /**
     * Create a View3DManager for a SceneNode.
     *
     * @param host parent View from which its context is obtained and that gets the touch
     * listeners registered.
     * @param engine The current ScenicEngine instance.
     * @param root The root SceneNode for the 3D app.
     * @param camera The current Camera instance.
     * @param useViews Whether regular Views can be added to the hierarchy.
     */
    public View3DManager(View host, ScenicEngine engine, SceneNode root, Camera camera,
        boolean useViews) {
        mUseViews = useViews;
        mContext = host.getContext();
        mView3DHitTesterPool = new ObjectPool<HitTester>(new View3DHitTesterFactory());
        mAppEventPool = new ObjectPool<AppEvent>(new AppEventFactory());
        mRoot = root;
        mViewCamera = camera;
        mEngine = engine;
        mRootView3D = new View3D();
        mRoot.addChild(mRootView3D.getSceneNode());
        mRootView3D.setManager(this);

        if (mUseViews) {
            // to be able to add the 3d views we need to add a viewgroup in the hierarchy.
            final ViewParent parent = host.getParent();
            // The layout can only be inserted next to the host when the host's parent is a
            // ViewGroup. Otherwise the manager falls back to no-Views mode, so mViewGroup stays
            // null.
            if (parent != null && parent instanceof android.view.ViewGroup) {
                mViewGroup = new View3DRootLayout(mContext);
                ((android.view.ViewGroup) parent).addView(mViewGroup);
            } else {
                mUseViews = false;
            }
        }
        // mUseViews is checked again here because the branch above may have cleared it.
        if (mUseViews) {
            mViewGroup.addView(mRootView3D.mViewProxy);
        }
        // The detector is created before any touch listener is registered, so onTouch never sees a
        // null detector.
        mGestureDetector3D = new GestureDetector3D(mContext, this, this);

        // set listeners once everything else is initialized
        if (mViewGroup != null) {
            // The listener goes on the layout when one exists, otherwise on the host. destroy()
            // clears it from the same view.
            mViewGroup.setOnTouchListener(this);
        } else {
            host.setOnTouchListener(this);
        }
        // Kept only so destroy() can unregister the listener.
        mParentView = host;
    }

    /**
     * Create a View3DManager for a SceneNode.
     *
     * @param host parent View from which its context is obtained and that gets the touch
     * listeners registered.
     * @param engine The current ScenicEngine instance.
     * @param root The root SceneNode for the 3D app.
     * @param camera The current Camera instance.
     */
    public View3DManager(View host, ScenicEngine engine, SceneNode root, Camera camera) {
        // Without the flag, no layout container is created, so View proxies are never added.
        this(host, engine, root, camera, false);
    }

    /**
     * @return True if regular Views can be added to the hierarchy, false otherwise.
     */
    public boolean getUseViews() {
        return mUseViews;
    }

    /**
     * Set whether regular Views can be added to the hierarchy. The default behavior is false.
     *
     * @param useViews True if regular Views in the hierarchy are supported, false otherwise.
     */
    public void setUseViews(boolean useViews) {
        // Only the flag changes here. No layout container is created or removed, so the flag
        // stays false when no layout container exists.
        mUseViews = useViews && mViewGroup != null;
    }

    /**
     * Calls the view hierarchy below view3d, to propagate renderstate restore to all.
     *
     * @param contextLost If true, the context was lost at the start of the restore procedure.
     * If false, the context was recreated but not lost.
     * @param view3D The View3D to call reinit on along with its descendants.
     */
    private void reinit(View3D view3D, boolean contextLost) {
        // Each parent is reinitialised before its children, depth first.
        view3D.reinit(contextLost);
        final int childCount = view3D.getChildCount();
        for (int i = 0; i < childCount; i++) {
            reinit(view3D.getChildAt(i), contextLost);
        }
    }

    /**
     * Call reinit on all component views in this hierarchy.
     *
     * @param contextLost If true, the context was lost at the start of the restore procedure.
     * If false, the context was recreated but not lost.
     */
    public void reinit(boolean contextLost) {
        reinit(mRootView3D, contextLost);
    }

    protected void addGestureListener() {
        mNumGestureListeners++;
    }

    protected void removeGestureListener() {
        mNumGestureListeners--;
    }

    /**
     * Get the layout container that handles the multiplexing of OpenGL and regular Android Views.
     *
     * @return The layout container.
     */
    public ViewGroup getViewGroup() {
        return mViewGroup;
    }

    /**
     * Gets the View at the root of the hierarchy controlled by this manager.
     *
     * @return The root View.
     */
    public View3D getRootView() {
        return mRootView3D;
    }

    /**
     * Returns the Context this View is running in, through which it can access the current theme,
     * resources, etc.
     *
     * @return The Context that was used for the construction of this View.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the 3D engine instance this manager is using.
     *
     * @return The 3D engine instance.
     */
    public ScenicEngine getEngine() {
        return mEngine;
    }

    /**
     * Gets the ResourceLibrary used to load resources. This will be a new ResourceLibrary if
     * none has been explicitly set.
     *
     * @return The ResourceLibrary used for loading resources.
     */
    public ResourceLibrary getResourceLibrary() {
        // Created lazily on first use. The same instance is returned until setResourceLibrary
        // replaces it.
        if (mLibrary == null) {
            mLibrary = new ResourceLibrary(getContext());
        }
        return mLibrary;
    }

    /**
     * Sets a ResourceLibrary.
     *
     * @param library The ResourceLibrary this manager will read resources from.
     */
    public void setResourceLibrary(ResourceLibrary library) {
        mLibrary = library;
    }

    protected void addUpdateListener(View3D view3D) {
        mUpdateListeners.add(view3D);
    }

    protected void removeUpdateListener(View3D view3D) {
        mUpdateListeners.remove(view3D);
    }

    /**
     * Updates the managed views. Call it once per frame.
     *
     * @param dt The time step.
     */
    public void update(float dt) {
        // Removal happens in place, so i steps back to avoid skipping the next entry. With [a, b,
        // c] and b returning false, b is removed at i = 1, i drops to 0 and then rises to 1, which
        // is now c.
        for (int i = 0; i < mUpdateListeners.size(); i++) {
            if (!mUpdateListeners.get(i).callUpdateListeners(dt)) {
                mUpdateListeners.remove(i);
                i--;
            }
        }
    }

    /**
     * Adds a View3D to the hierarchy.
     *
     * @param view3d The View3D to add.
     */
    public void addView(View3D view3d) {
        view3d.setManager(this);
        if (mUseViews && view3d.mViewProxy != null) {
            mViewGroup.addView(view3d.mViewProxy);
        }
        mRootView3D.addView(view3d);
    }

    /**
     * Collects the interested views into the shared list and notifies them in order. The event is
     * marked handled by the first view that returns true. Later views are still notified and are
     * told it was already handled.
     */
    protected void broadcastAppEvent(View3D creator, String message, Object data) {

        final ArrayList<View3D> list = mAppEventNotifyList;

        final AppEvent event = mAppEventPool.get();
        event.set(message, data);
        // A broadcast started from inside notifyAppEvent appends after this call's slice and
        // removes only its own entries, so oldSize..size stays valid.
        final int oldSize = list.size();
        creator.dispatchAppEvent(message, list);
        final int size = list.size();
        boolean eventHandled = false;
        for (int i = oldSize; i < size; i++) {
            final boolean handled = list.get(i).notifyAppEvent(event, message, eventHandled);
            if (handled && !eventHandled) {
                event.setHandled(true);
                eventHandled = true;
            }
        }
        // Removing from the end back to oldSize restores the list to the length it had on entry.
        for (int i = size - 1; i >= oldSize; i--) {
            list.remove(i);
        }
        // The event goes back to the pool and will be reused by later broadcasts.
        mAppEventPool.recycle(event);
    }

    /**
     * Removes a property set using {@link #setProperty(String, Object)}.
     *
     * @param name Name of the property.
     * @return The value of the property, or null if it was not set.
     */
    public Object removeProperty(String name) {
        Object obj = null;
        if (mProperties != null) {
            obj = mProperties.remove(name);
        }
        return obj;
    }

    /**
     * Sets a named application specific property.
     *
     * @param name The name of the property.
     * @param value The value to set.
     */
    public void setProperty(String name, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<String, Object>();
        }
        mProperties.put(name, value);
    }

    /**
     * Returns true if the given property has been set using setProperty.
     *
     * @param name Name of the property.
     * @return True if the property has been set, otherwise false.
     */
    public boolean hasProperty(String name) {
        return mProperties != null ? mProperties.containsKey(name) : false;
    }

    /**
     * Gets the value of a named application specific property set using setProperty()
     *
     * @param name The name of the property.
     * @return The value of the property, or null if it was not set.
     */
    public Object getProperty(String name) {
        return mProperties != null ? mProperties.get(name) : null;
    }

    /**
     * Marks the whole screen as invalid, so it will be re-rendered completely.
     */
    public void invalidate() {
        mEngine.setFrameDirty();
    }

    /**
     * Returns the Camera used as the default view point.
     *
     * @return The default camera.
     */
    public Camera getCamera() {
        return mViewCamera;
    }

    public void destroy() {
        // The root loses its manager reference first. After that, fields are nulled, and onTouch
        // relies on mIsDestroyed because getEngine() would return null.
        mRootView3D.setManager(null);
        mIsDestroyed = true;
        if (mViewGroup == null && mParentView != null) {
            mParentView.setOnTouchListener(null);
        } else if (mViewGroup != null) {
            mViewGroup.setOnTouchListener(null);
        }
        mEngine = null;
        mViewCamera = null;
        mContext = null;
        mRootView3D = null;
        mUpdateListeners = null;
        mRoot = null;
        mViewGroup = null;
        mLibrary = null;
        mParentView = null;
        mMissedTouchListeners = null;
        mClaimTargets = null;
        mClaimReleaseOnUp = null;
    }

    /**
     * Claim all touch events of a type and bypass normal dispatching, directly notifying the
     * claiming target.
     *
     * @param target View3D that claims the touch events.
     * @param touchType An OR of the following: {@link #ON_TOUCH}, {@link #ON_UP},
     * {@link #ON_DOWN}, {@link #ON_FLING}, {@link #ON_LONGPRESS}, {@link #ON_SCROLL},
     * {@link #ON_SHOWPRESS}, {@link #ON_SINGLETAPUP}, {@link #ON_DOUBLETAP}, or
     * {@link #ON_SINGLETAPCONFIRMED}. All touch flags can be specified with
     * {@link #ALL_TOUCH_FLAGS}.
     * @param release If set to true, the claim is released on the next onUp event.
     */
    public void claimTouch(View3D target, int touchType, boolean release) {
        for (int i = 0; i < TOUCH_NUM_TYPES; i++) {
            // Shift binds tighter than &, so this tests (1 << i) & touchType. For example, ON_UP |
            // ON_DOWN = 6 selects indices 1 and 2. A new claim replaces any earlier claimer of
            // that type.
            final boolean claimed = (1 << i & touchType) != 0;
            if (claimed) {
                mClaimTargets[i] = target;
                mClaimReleaseOnUp[i] = release;
            }
        }
    }

    /**
     * Releases a previous call to {@link #claimTouch(View3D, int, boolean)}.
     *
     * @param target View3D that claims the touch events. It will be released only if the current
     * claimer matches.
     * @param touchType An OR of the following: {@link #ON_TOUCH}, {@link #ON_UP},
     * {@link #ON_DOWN}, {@link #ON_FLING}, {@link #ON_LONGPRESS}, {@link #ON_SCROLL},
     * {@link #ON_SHOWPRESS}, {@link #ON_SINGLETAPUP}, {@link #ON_DOUBLETAP}, or
     * {@link #ON_SINGLETAPCONFIRMED}. All touch flags can be specified with
     * {@link #ALL_TOUCH_FLAGS}.
     */
    public void releaseTouch(View3D target, int touchType) {
        for (int i = 0; i < TOUCH_NUM_TYPES; i++) {
            final boolean touched = (1 << i & touchType) != 0;
            // A claim is only dropped when the given target still holds it. The release-on-up flag
            // is left as is and has no effect while the slot is null.
            if (touched && mClaimTargets[i] == target) {
                mClaimTargets[i] = null;
            }
        }
    }

    public void addMissedTouchListener3D(OnMissedTouchListener3D listener) {
        mMissedTouchListeners.add(listener);
    }

    public void removeMissedTouchListener3D(OnMissedTouchListener3D listener) {
        mMissedTouchListeners.remove(listener);
    }

    /**
     * ON_TOUCH goes to the view's touch listener, and every other type goes to its gesture
     * listener. A view without the relevant listener reports false.
     */
    private boolean notifyView(int touchType, MotionEvent3D event, View3D view3D) {
        if (touchType == TOUCH_ON_TOUCH) {
            final OnTouchListener3D touchListener3D = view3D.getTouchListener3D();
            if (touchListener3D != null) {
                return touchListener3D.onTouchEvent(event);
            }
        } else {
            final OnGestureListener3D gestureListener3D = view3D.getGestureListener3D();
            boolean handled = false;
            if (gestureListener3D != null) {
                switch (touchType) {
                    case TOUCH_ON_UP:
                        handled = gestureListener3D.onUp(event);
                        break;
                    case TOUCH_ON_DOWN:
                        handled = gestureListener3D.onDown(event);
                        break;
                    case TOUCH_ON_FLING:
                        handled = gestureListener3D.onFling(event);
                        break;
                    case TOUCH_ON_LONGPRESS:
                        handled = gestureListener3D.onLongPress(event);
                        break;
                    case TOUCH_ON_SCROLL:
                        handled = gestureListener3D.onScroll(event);
                        break;
                    case TOUCH_ON_SHOWPRESS:
                        handled = gestureListener3D.onShowPress(event);
                        break;
                    case TOUCH_ON_SINGLETAPUP:
                        handled = gestureListener3D.onSingleTapUp(event);
                        break;
                    case TOUCH_ON_DOUBLETAP:
                        handled = gestureListener3D.onDoubleTap(event);
                        break;
                    case TOUCH_ON_SINGLETAPCONFIRMED:
                        handled = gestureListener3D.onSingleTapConfirmed(event);
                        break;
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * Builds the chain from the deepest View3D containing node up to the root, innermost first.
     * The event then walks it together with the current claimer of this type.
     */
    private boolean notifyTouchTree(int touchType, MotionEvent3D event, View3D view3D,
        SceneNode node) {
        View3D targetView = getViewFromNode(view3D, node);
        ArrayList<View3D> list = mNotifyViewList;
        list.clear();
        while (targetView != null) {
            list.add(targetView);
            targetView = targetView.getParent();
        }
        return event.notifyViewList(touchType, mClaimTargets[touchType], list);
    }

    private void initMotionEvent(MotionEvent3D event) {
        event.setCamera(mViewCamera);
        // A hit tester already attached to the event is kept, so the scene is only hit-tested once
        // per event. The pooled tester is set up from the touch position and the surface height.
        if (event.getHitTester() == null) {
            HitTester hitTester = mView3DHitTesterPool.get();
            hitTester.init(mEngine.getSurfaceHeight(), mViewCamera, mRoot,
                event.getSourceEvent().getX(), event.getSourceEvent().getY());
            event.setHitTester(hitTester);
            event.setCamera(mViewCamera);
        }
    }

    /**
     * Dispatch order matters. The claimer is tried first. If it declines, the hit nodes are tried
     * in HitTester order until one view handles the event. Only an unhandled ON_TOUCH then reaches
     * the missed-touch listeners.
     */
    private boolean handleTouch(int touchType, MotionEvent3D event) {
        if (touchType != TOUCH_ON_TOUCH && mNumGestureListeners == 0) {
            return false;
        }
        boolean handled = false;
        initMotionEvent(event);
        if (mClaimTargets[touchType] != null) {
            event.setValidHit(mClaimTargets[touchType], null);
            handled = notifyView(touchType, event, mClaimTargets[touchType]);
            // The valid hit is cleared so that hit-test dispatch starts without the claimer's hit.
            if (!handled) {
                event.setValidHit(null, null);
            }
        }
        if (!handled) {
            final HitTester hitTester = event.getHitTester();
            final int numHitNodes = hitTester.getNumHitNodes();
            final View3D rootView = mRootView3D;
            for (int i = 0; i < numHitNodes && !handled; i++) {
                final SceneNode node = hitTester.getHitNode(i);
                final View3D view3d = getViewFromNode(rootView, node);
                event.setValidHit(view3d, node);
                // A null view means the node is outside every View3D. Non-hittable views are
                // passed over and the next hit node is tried.
                if (view3d != null && view3d.isHittable()) {
                    handled = notifyTouchTree(touchType, event, rootView, node);
                    if (handled) {
                        break;
                    }
                }
                // Cleared after each miss so the event never carries a stale hit into the next
                // node or the missed-touch listeners.
                event.setValidHit(null, null);
            }
        }
        if (!handled && touchType == TOUCH_ON_TOUCH) {
            int nListeners = mMissedTouchListeners.size();
            for (int i = 0; i < nListeners; i++) {
                if (mMissedTouchListeners.get(i).onMissedTouchEvent(event)) {
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Returns the deepest View3D under root whose scene node isAncestor of node, checking children
     * before settling on root. Returns null when root's own node fails the test.
     */
    private View3D getViewFromNode(View3D root, SceneNode node) {
        if (root.getSceneNode().isAncestor(node)) {
            // Check any View3D children of 'root'.
            for (int i = 0, n = root.getChildCount(); i < n; i++) {
                View3D view = getViewFromNode(root.getChildAt(i), node);
                if (view != null) {
                    return view;
                }
            }
            return root;
        }
        return null;
    }

    /**
     * Called when a double-tap occurs.
     * See {@link OnGestureListener3D#onDoubleTap(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onDoubleTap(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_DOUBLETAP, e);
    }

    /**
     * Called when a motion event occurs that “dives down” onto the screen.
     * See {@link OnGestureListener3D#onDown(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onDown(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_DOWN, e);
    }

    /**
     * Called when a motion event occurs that “flings” (short, quick swipe) on the screen.
     * See {@link OnGestureListener3D#onFling(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onFling(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_FLING, e);
    }

    /**
     * Called when a long press motion event occurs on the screen.
     * See {@link OnGestureListener3D#onLongPress(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onLongPress(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_LONGPRESS, e);
    }

    /**
     * Called when a scroll motion event occurs on the screen.
     * See {@link OnGestureListener3D#onScroll(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onScroll(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_SCROLL, e);
    }

    /**
     * Called when the user made actual contact with the screen.
     * See {@link OnGestureListener3D#onShowPress(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onShowPress(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_SHOWPRESS, e);
    }

    /**
     * Called when a single tap event occurs.
     * See {@link OnGestureListener3D#onSingleTapConfirmed(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_SINGLETAPCONFIRMED, e);
    }

    /**
     * Called when a single tap event occurs.
     * See {@link OnGestureListener3D#onSingleTapUp(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_SINGLETAPUP, e);
    }

    /**
     * Called when a touch is lifted from the screen. Releases claims made with release on up.
     * See {@link OnGestureListener3D#onUp(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onUp(MotionEvent3D e) {
        // Claims are released only after dispatch, so a release-on-up claimer still receives this
        // onUp. Both release-on-up and ordinary claims are handled by the same check.
        boolean handled = handleTouch(TOUCH_ON_UP, e);
        for (int i = 0; i < mClaimTargets.length; i++) {
            final View3D claimer = mClaimTargets[i];
            if (claimer != null && mClaimReleaseOnUp[i]) {
                mClaimTargets[i] = null;
            }
        }
        return handled;
    }

    /**
     * Called when a motion event occurs. This event is used by {@link GestureDetector3D}.
     * See {@link OnTouchListener3D#onTouchEvent(MotionEvent3D)} for more details.
     * This function implements the actual event.
     *
     * @param e The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent3D e) {
        return handleTouch(TOUCH_ON_TOUCH, e);
    }

    /**
     * Called when a motion event occurs. This event is used by {@link GestureDetector3D}.
     * See {@link View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)}
     * for more details.
     * This function implements the actual event.
     *
     * @param view The view of this class.
     * @param event The motion event that occurred.
     * @return {@code true} if the event is consumed, {@code false} if not.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the manager is live, the event is consumed regardless of whether a 3D view handled
        // it, so the host keeps receiving the rest of the gesture.
        if (!mIsDestroyed && getEngine().isAlive()) {
            mGestureDetector3D.onTouchEvent(event);
            return true;
        }
        return false;
    }

    private static class View3DHitTesterFactory implements ObjectPool.ObjectFactory<HitTester> {
        @Override
        public HitTester newObject(ObjectPool<HitTester> poolCaller) {
            // Each HitTester receives the pool that created it.
            return new HitTester(poolCaller);
        }
    }

    private static class AppEventFactory implements ObjectPool.ObjectFactory<AppEvent> {
        @Override
        public AppEvent newObject(ObjectPool<AppEvent> poolCaller) {
            return new AppEvent();
        }
    }
}
