package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.BoundingVolume;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 3D View super class.
 */
public class View3D {
    protected View3DManager mManager;

    protected View mViewProxy;
    protected View3D mParent;
    private SceneNode mNodeParent;

    private ArrayList<View3D> mViewList = new ArrayList<View3D>();

    private ArrayList<UpdateListener> mUpdateListeners = new ArrayList<UpdateListener>();

    private ViewGroup mViewGroupProxy;
    private boolean mIsAttached = false;

    private boolean mHittable = true;

    private SceneNode mGraphicsRoot;

    // AppEvent
    private HashMap<String, Boolean> mAppEventFilter;

    private HashMap<String, Integer> mPropagatedAppEventFilters;

    private AppEventListener mAppEventListener;

    // Touch listeners
    private OnGestureListener3D mGestureListener;

    private OnTouchListener3D mTouchListener;

    private OnMissedTouchListener3D mMissedTouchListener;

    /**
     * View3D constructor.
     *
     * @param name name associated with this view
     */
    public View3D(final String name) {
        mGraphicsRoot = new SceneNode(name);
    }

    /**
     * View3D constructor.
     */
    public View3D() {
        this("");
    }

    /**
     * Get the parent of this view.
     *
     * @return the parent view
     */
    public View3D getParent() {
        return mParent;
    }

    /**
     * Get name of this view.
     *
     * @return the name of the view
     */
    public String getName() {
        return mGraphicsRoot.getName();
    }

    /**
     * Get whether the view can be hit in touch events or not.
     *
     * @return true if this view can be hit, false if not
     */
    public boolean isHittable() {
        return mHittable;
    }

    /**
     * Set whether the view can be hit in touch events or not.
     *
     * @param hittable true if the view should be hittable
     */
    public void setHittable(final boolean hittable) {
        mHittable = hittable;
    }

    /**
     * Get the manager of this view.
     *
     * @return the View3D manager, or null if not attached
     */
    public View3DManager getManager() {
        return mManager;
    }

    /**
     * Getters that need the engine, camera or context go through here and throw while the view is
     * detached.
     */
    protected View3DManager getManagerChecked() {
        if (mManager == null) {
            throw new IllegalStateException("View has not been added to a tree or attached to a"
                    + " view manager.");
        }
        return mManager;
    }

    /**
     * Uses mManager directly, so it must only run once a manager is set.
     */
    protected ViewGroup createGroupLayout() {
        final View3DGroupLayout layout = new View3DGroupLayout(this, mManager.getContext());
        layout.setTag(this.getName());
        return layout;
    }

    /**
     * Only called from setManager after mManager is set. The proxy goes into the parent's proxy
     * only when both exist.
     */
    private void createView() {
        if (mManager.getUseViews()) {
            mViewGroupProxy = createGroupLayout();
            mViewProxy = mViewGroupProxy;
        }

        mIsAttached = true;

        // Add the ViewGroup layout to parent if any.
        if (mParent != null && mManager.getUseViews()) {
            final ViewGroup parentProxy = (ViewGroup)mParent.mViewProxy;
            if (parentProxy != null && mViewProxy != null) {
                parentProxy.addView(mViewProxy);
            }
        }

        // One registration per view, paired with the removal in destroyView.
        if (!mUpdateListeners.isEmpty()) {
            mManager.addUpdateListener(this);
        }

        // Add listeners...
        if (mMissedTouchListener != null) {
            mManager.addMissedTouchListener3D(mMissedTouchListener);
        }

        if (mGestureListener != null) {
            mManager.addGestureListener();
        }

        onAttached();
    }

    /**
     * Does nothing unless createView ran. Listener removals mirror the registrations in
     * createView, so the manager's registrations stay balanced.
     */
    private void destroyView() {
        if (mIsAttached) {
            if (mViewGroupProxy != null) {
                final ViewParent parent = mViewGroupProxy.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(mViewGroupProxy);
                }
            }

            // Remove listeners...
            if (mMissedTouchListener != null) {
                mManager.removeMissedTouchListener3D(mMissedTouchListener);
            }

            if (!mUpdateListeners.isEmpty()) {
                mManager.removeUpdateListener(this);
            }

            if (mGestureListener != null) {
                mManager.removeGestureListener();
            }

            onDetached();

            mViewProxy = null;
            mIsAttached = false;
        }
    }

    /**
     * A view with a parent cannot be given another; it must be removed first. Passing (null, null)
     * detaches the scene node from its previous node. The manager is always re-derived from the
     * new parent, so a removed view loses its manager and tears down its proxy and listeners.
     */
    private final void setParent(final View3D parent, final SceneNode parentNode) {
        if (mParent != null && parent != null) {
            throw new IllegalStateException("View already added to tree.");
        }

        if (mNodeParent != null && parentNode == null) {
            mNodeParent.removeChild(mGraphicsRoot);
        } else {
            parentNode.addChild(mGraphicsRoot);
        }

        mNodeParent = parentNode;

        final View3D oldParent = mParent;
        mParent = parent;

        if (oldParent != null) {
            oldParent.viewRemoved(this);
        }

        if (parent != null) {
            parent.viewAdded(this);
        }

        if (parent != null && parent.getManager() != null) {
            setManager(parent.getManager());
        } else {
            setManager(null);
        }
    }

    /**
     * Here the argument is the view just added, and this is its new parent. Each distinct name in
     * the added view's own filters adds one count, and each name in its propagated map adds its
     * count, here and in every ancestor.
     */
    private void viewAdded(final View3D parent) {
        if (parent.mAppEventFilter != null || parent.mPropagatedAppEventFilters != null) {
            if (parent.mAppEventFilter != null) {
                for (final String eventName : parent.mAppEventFilter.keySet()) {
                    addPropagatedEventFilter(eventName);
                }
            }
            if (parent.mPropagatedAppEventFilters != null) {
                for (final String eventName : parent.mPropagatedAppEventFilters.keySet()) {
                    for (int i = parent.mPropagatedAppEventFilters.get(eventName); i > 0; i--) {
                        addPropagatedEventFilter(eventName);
                    }
                }
            }
        }
    }

    /**
     * The mirror of viewAdded for the view being removed. It runs after the removed view's mParent
     * is already cleared, so the counts are walked up from this view.
     */
    private void viewRemoved(final View3D parent) {
        if (mPropagatedAppEventFilters != null) {
            if (parent.mAppEventFilter != null) {
                for (final String eventName : parent.mAppEventFilter.keySet()) {
                    removePropagatedEventFilter(eventName);
                }
            }
            if (parent.mPropagatedAppEventFilters != null) {
                for (final String eventName : parent.mPropagatedAppEventFilters.keySet()) {
                    for (int i = parent.mPropagatedAppEventFilters.get(eventName); i > 0; i--) {
                        removePropagatedEventFilter(eventName);
                    }
                }
            }
        }
    }

    /**
     * Get graphics root.
     *
     * @return the graphics root
     */
    public final SceneNode getSceneNode() {
        return mGraphicsRoot;
    }

    /**
     * Get view at specific index in the children list.
     *
     * @param index the index of the view to get
     * @return the view i list at index
     */
    public final View3D getChildAt(final int index) {
        return mViewList.get(index);
    }

    /**
     * Find a child view by name. Direct children are searched first, then
     * their descendants.
     *
     * @param name the name of the view
     * @return a child view with matching name or null if no match
     */
    public final View3D findChild(final String name) {
        if (name == null) {
            return null;
        }

        final int viewListSize = mViewList.size();

        for (int i = 0; i < viewListSize; i++) {
            final View3D child = mViewList.get(i);
            if (name.equals(child.getName())) {
                return child;
            }
        }

        for (int i = 0; i < viewListSize; i++) {
            final View3D child = mViewList.get(i);
            final View3D match = child.findChild(name);
            if (match != null) {
                return match;
            }
        }

        return null;
    }

    /**
     * Get number of children for this view.
     *
     * @return Number of children
     */
    public final int getChildCount() {
        return mViewList.size();
    }

    /**
     * Add a child view.
     *
     * @param view the child to add
     */
    public void addView(final View3D view) {
        addView(view, mGraphicsRoot);
    }

    /**
     * Whether or not a given view is a child.
     *
     * @param view3D the potential child
     * @return true if view is a child, false if not
     */
    public boolean hasView(final View3D view3D) {
        return mViewList.contains(view3D);
    }

    /**
     * Whether or not a given view is an ancestor of this view.
     *
     * @param view3D the ancestor to test for
     * @return true if view3D is an ancestor of this, false if not
     */
    public boolean isAncestor(final View3D view3D) {
        View3D parent = getParent();

        while (parent != null && parent != view3D) {
            parent = parent.getParent();
        }

        return (parent != null);
    }

    /**
     * Whether or not a given view is an grandchild of this view.
     *
     * @param view3D the grandchild to test for
     * @return true if view3D is an grandchild of this, false if not
     */
    public boolean isGrandchild(final View3D view3D) {
        return view3D.isAncestor(this);
    }

    /**
     * Add a child view to a specific SceneNode in the SceneNode hierarchy.
     *
     * @param view the child to add
     * @param sceneNode the SceneNode to add the child to
     */
    public final void addView(final View3D view, final SceneNode sceneNode) {
        view.setParent(this, sceneNode);
        mViewList.add(view);
    }

    /**
     * Remove a child view.
     *
     * @param view the child to remove
     */
    public final void removeView(final View3D view) {
        // Views that are not children are ignored.
        if (mViewList.contains(view)) {
            mViewList.remove(view);
            view.setParent(null, null);
        }
    }

    /**
     * Set the manager that handles rendering for this view.
     *
     * @param manager the View3D manager
     */
    protected final void setManager(final View3DManager manager) {
        // Attaching goes top-down: this view gets its proxy before its children, so each child can
        // add its proxy into this view's proxy. Detaching goes bottom-up, last child first, and
        // mManager is cleared only after destroyView, which still needs it to unregister
        // listeners.
        if (manager != mManager) {
            if (manager != null) {
                mManager = manager;

                createView();

                for (int i = 0; i < mViewList.size(); i++) {
                    mViewList.get(i).setManager(manager);
                }
            } else if (manager == null) {

                for (int i = mViewList.size() - 1; i >= 0; i--) {
                    mViewList.get(i).setManager(manager);
                }

                destroyView();

                mManager = manager;
            }
        }
    }

    /**
     * Get the ResourceLibrary used by this View.
     *
     * @return the ResourceLibrary
     */
    public ResourceLibrary getResourceLibrary() {
        return getManagerChecked().getResourceLibrary();
    }

    /**
     * Get engine.
     *
     * @return the scenic rendering engine
     */
    public final ScenicEngine getEngine() {
        return getManagerChecked().getEngine();
    }

    /**
     * Get camera.
     *
     * @return the scenic camera
     */
    public final Camera getCamera() {
        return getManagerChecked().getCamera();
    }

    /**
     * Get context.
     *
     * @return context the Android Context
     */
    public final Context getContext() {
        return getManagerChecked().getContext();
    }

    /**
     * Get gesture hit volume.
     * Default implementation uses the world bounding volume.
     *
     * @return the bounding volume used for touch event testing and picking
     */
    public BoundingVolume getHitVolumeWorld() {
        return mGraphicsRoot.getWorldBoundingVolume();
    }

    final void invalidate() {
        getManagerChecked().invalidate();
    }

    /**
     * Set the View3D manager.
     *
     * @param manager View3D manager
     */
    protected void setView3DManager(final View3DManager manager) {
        mManager = manager;
    }

    /**
     * Add a UpdateListener.
     *
     * @param listener Listener to add.
     */
    public void addUpdateListener(final UpdateListener listener) {
        if (!mUpdateListeners.contains(listener)) {

            // The manager holds this view once, not once per listener, so it registers only on the
            // change from no listeners to one. If the view is not yet attached, createView
            // registers it later.
            if (mManager != null && mUpdateListeners.isEmpty()) {
                mManager.addUpdateListener(this);
            }

            mUpdateListeners.add(listener);
        }
    }

    /**
     * Remove a UpdateListener.
     *
     * @param listener Listener to remove.
     */
    public void removeUpdateListener(final UpdateListener listener) {
        if (mUpdateListeners.contains(listener)) {

            mUpdateListeners.remove(listener);

            // Unregisters only when the last listener is gone, matching the single registration in
            // addUpdateListener.
            if (mManager != null && mUpdateListeners.isEmpty()) {
                mManager.removeUpdateListener(this);
            }
        }
    }

    /**
     * Call update listeners. Listeners returning false are removed.
     *
     * @param deltaTime Time since last update.
     * @return true if there are still listeners, false if not.
     */
    protected boolean callUpdateListeners(final float deltaTime) {

        // Removes listeners that return false. The index steps back so the next listener is not
        // skipped; with [A, B, C] and B returning false, C is visited next at index 1. This method
        // does not unregister the view from the manager.
        for (int i = 0; i < mUpdateListeners.size(); ++i) {
            if (!mUpdateListeners.get(i).onUpdate(deltaTime)) {
                mUpdateListeners.remove(i);
                --i;
            }
        }

        return !mUpdateListeners.isEmpty();
    }

    /**
     * Set AppEventListener for this view.
     *
     * @param listener the listener
     */
    public void setAppEventListener(final AppEventListener listener) {
        mAppEventListener = listener;

        // A null listener also discards this view's own filters.
        if (listener == null && mAppEventFilter != null) {
            mAppEventFilter.clear();
            mAppEventFilter = null;
        }
    }

    /**
     * Add an application specific event filter.
     *
     * @param eventName the event name
     */
    public void addAppEventFilter(final String eventName) {
        addAppEventFilter(eventName, false);
    }

    /**
     * Add an application specific event filter.
     *
     * @param eventName the event name
     * @param sink if the event should be sinked if the view can handle it
     */
    public void addAppEventFilter(final String eventName, final boolean sink) {
        if (mAppEventFilter == null) {
            mAppEventFilter = new HashMap<String, Boolean>();
        }

        // put returns null only for a name that is new here, so ancestors count each name once per
        // view. Re-adding a name only updates its sink flag.
        if (mAppEventFilter.put(eventName, sink) == null) {
            if (mParent != null) {
                mParent.addPropagatedEventFilter(eventName);
            }
        }
    }

    /**
     * Remove an application specific event filter.
     *
     * @param eventName the event name
     */
    public void removeAppEventFilter(final String eventName) {
        if (mAppEventFilter != null) {
            if (mAppEventFilter.remove(eventName) != null) {
                if (mParent != null) {
                    mParent.removePropagatedEventFilter(eventName);
                }
            }
        }
    }

    /**
     * Counts, per event name, the filters registered below this view, and bumps every ancestor up
     * to the root. For example, two children that each add "x" leave their parent and grandparent
     * with a count of 2.
     */
    private void addPropagatedEventFilter(final String eventName) {
        if (mPropagatedAppEventFilters == null) {
            mPropagatedAppEventFilters = new HashMap<String, Integer>();
        }

        final Integer count = mPropagatedAppEventFilters.get(eventName);
        mPropagatedAppEventFilters.put(eventName, count != null ? count + 1 : 1);

        if (mParent != null) {
            mParent.addPropagatedEventFilter(eventName);
        }
    }

    /**
     * Undoes one count here and in each ancestor. A name is dropped once its count would reach 0,
     * so containsKey in dispatchAppEvent means at least one filter below still wants it.
     */
    private void removePropagatedEventFilter(final String eventName) {
        if (mPropagatedAppEventFilters != null) {
            final Integer count = mPropagatedAppEventFilters.remove(eventName);
            if (count != null) {
                if (count > 1) {
                    mPropagatedAppEventFilters.put(eventName, count - 1);
                }
                if (count > 0 && mParent != null) {
                    mParent.removePropagatedEventFilter(eventName);
                }
            }
        }
    }

    /**
     * Broadcast an event to all views in this tree that have a filter for it.
     *
     * @param eventName name of the event
     */
    public void broadcastAppEvent(final String eventName) {
        getManagerChecked().broadcastAppEvent(this, eventName, null);
    }

    /**
     * Broadcast an event to all views in this tree that have a filter for it.
     *
     * @param eventName name of the event
     * @param bundle event data, may be null
     */
    public void broadcastAppEvent(final String eventName, final Bundle bundle) {
        getManagerChecked().broadcastAppEvent(this, eventName, bundle);
    }

    /**
     * Broadcast an event to all views in this tree that have a filter for it.
     *
     * @param eventName name of the event
     * @param data event data, may be null
     */
    public void broadcastAppEvent(final String eventName, final Object data) {
        getManagerChecked().broadcastAppEvent(this, eventName, data);
    }

    /**
     * Internal.
     *
     * @param eventName internal
     * @param result internal
     */
    protected void dispatchAppEvent(final String eventName, final ArrayList<View3D> result) {
        // Collects matching views in pre-order, parents before children. Children are visited only
        // when some descendant filters this name, so subtrees without it are skipped.
        if (mAppEventFilter != null && mAppEventFilter.containsKey(eventName)) {
            result.add(this);
        }

        if (mPropagatedAppEventFilters != null && mPropagatedAppEventFilters.containsKey(eventName)) {
            final int size = mViewList.size();
            for (int i = 0; i < size; i++) {
                mViewList.get(i).dispatchAppEvent(eventName, result);
            }
        }
    }

    /**
     * Internal method to notify listener of app event.
     *
     * @param appEvent AppEvent
     * @param eventName Event name
     * @param process if true, the listener is only notified when the filter for the event was
     *            added with sink set.
     * @return the listener's result, or false if the listener was not notified.
     */
    protected boolean notifyAppEvent(final AppEvent appEvent, final String eventName,
            final boolean process) {
        // With process set, mAppEventFilter must contain eventName. A missing entry unboxes null
        // and throws.
        if (process && !mAppEventFilter.get(eventName)) {
            return false;
        }

        return mAppEventListener != null ? mAppEventListener.onAppEvent(appEvent) : false;
    }

    /**
     * Set the gesture listener for this view.
     *
     * @param listener the gesture listener or null to remove any listener.
     */
    public void setGestureListener3D(final OnGestureListener3D listener) {
        // The old listener's registration is removed before the new one is added. Replacing one
        // listener with another therefore leaves one registration, and setting null leaves none.
        if (mManager != null && mGestureListener != null) {
            mManager.removeGestureListener();
        }

        mGestureListener = listener;

        if (mManager != null && mGestureListener != null) {
            mManager.addGestureListener();
        }
    }

    /**
     * Set the touch listener for this view.
     *
     * @param listener the touch listener or null to remove any listener.
     */
    public void setTouchListener3D(final OnTouchListener3D listener) {
        mTouchListener = listener;
    }

    /**
     * Set the missed touch listener for this view.
     *
     * @param listener the missed touch listener or null to remove any listener.
     */
    public void setMissedTouchListener3D(final OnMissedTouchListener3D listener) {
        // Unregisters the previous listener before storing the new one, so the manager never keeps
        // a listener this view no longer holds.
        if (mMissedTouchListener != null && mManager != null) {
            mManager.removeMissedTouchListener3D(mMissedTouchListener);
        }

        mMissedTouchListener = listener;

        if (mMissedTouchListener != null && mManager != null) {
            mManager.addMissedTouchListener3D(mMissedTouchListener);
        }
    }

    /**
     * Get the gesture listener.
     *
     * @return the gesture listener
     */
    public OnGestureListener3D getGestureListener3D() {
        return mGestureListener;
    }

    /**
     * Get the touch listener.
     *
     * @return the touch listener
     */
    public OnTouchListener3D getTouchListener3D() {
        return mTouchListener;
    }

    /**
     * Get the missed touch listener.
     *
     * @return the missed touch listener
     */
    public OnMissedTouchListener3D getMissedTouchListener3D() {
        return mMissedTouchListener;
    }

    /**
     * Claim touch input from another view.
     *
     * @param pointerId the pointer id of the touch to claim
     * @param cancel true if the other view should get a cancel, false if not.
     */
    public void claimTouch(final int pointerId, final boolean cancel) {
        getManagerChecked().claimTouch(this, pointerId, cancel);
    }

    /**
     * Release a previous touch input claim on another view.
     *
     * @param pointerId the pointer id of the touch to release
     */
    public void releaseTouch(final int pointerId) {
        getManagerChecked().releaseTouch(this, pointerId);
    }

    /**
     * Called when view is attached to hierarchy.
     */
    protected void onAttached() {
    }

    /**
     * Called when view is detached from hierarchy.
     */
    protected void onDetached() {
    }

    protected void reinit(final boolean preserveState) {
    }
}
