package com.sonyericsson.scenic.ui.util;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.IntersectionTester;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains helper classes for doing actions on the UIs inside a {@link UiBase} scene root.
 */
public class UiHelper {

    /**
     * Both helpers are created on first request and then reused for the life of this UiHelper.
     */
    private HitHelper mHitHelper;
    private UiBase mUiRoot;
    private DragDropHelper mDragDropHelper;

    /**
     * Base constructor.
     *
     * @param root The {@link com.sonyericsson.scenic.ui.UiBase} to perform hit testing on.
     */
    public UiHelper(UiBase root) {
        mUiRoot = root;
    }

    /**
     * @return A helper class to perform hit testing.
     */
    public HitHelper getHit() {
        if (mHitHelper == null) {
            mHitHelper = new HitHelper(mUiRoot);
        }
        return mHitHelper;
    }

    /**
     * @return A helper class to assist with drag and drop actions
     */
    public UiHelper.DragDropHelper getDragDrop() {
        if (mDragDropHelper == null) {
            // The drag helper gets the same HitHelper that getHit returns, so hit queries made
            // through either one share the same result lists.
            mDragDropHelper = new DragDropHelper(getHit());
        }
        return mDragDropHelper;
    }

    /**
     * Helper class to perform hit testing.
     */
    public static class HitHelper {

        private UiBase mUiRoot;
        /**
         * Both lists are reused and are the objects handed back by findNodeHits and findUiHits.
         * Every call clears and refills them, so a caller must copy a result it wants to keep past
         * the next query.
         */
        private ArrayList<SceneNode> mHitListSceneNode = new ArrayList<SceneNode>();
        private ArrayList<UiBase> mHitList = new ArrayList<UiBase>();

        /**
         * Base constructor.
         *
         * @param uiRoot The UI root to perform hit tests.
         */
        public HitHelper(UiBase uiRoot) {
            mUiRoot = uiRoot;
        }

        /**
         * Finds a SceneNode that the ray hit. This is typically a leaf node (geometry)
         * directly in the scene graph. If a geometry was hit, use
         * {@link #findUiOwner(com.sonyericsson.scenic.SceneNode)} to find the {@link UiBase}
         * that owns the geometry.
         *
         * @param ray             The ray for which to perform the hit test.
         * @param context         The SceneNode to limit the test to. Only this SceneNode and its children
         *                        are hit tested. Could be the root {@link com.sonyericsson.scenic.ui.UiBase} for the whole
         *                        scene graph.
         * @param hitPositionOut1 Will be set to the world space position of the ray intersection point
         *                        if a leaf node was found, otherwise unchanged.  Needs to be pre-allocated
         *                        by the caller.
         * @return The leaf SceneNode that was hit, or null.
         */
        public SceneNode findLeafNodeHit(Ray ray, SceneNode context, Vector3 hitPositionOut1) {
            return IntersectionTester.findLeafIntersection(ray, context, hitPositionOut1);
        }

        /**
         * Finds ALL SceneNodes that the ray hit. Finds any leaf node that was intersected by the ray.
         *
         * @param ray           The ray to test SceneNodes against.
         * @param context       The parent SceneNode context where the entire recursive (children)
         *                      hit test should be done. Could be the root UI itself.
         * @param arrayListOut1 The complete list of SceneNodes (leafs) that was hit, if any.  Needs to be
         *                      pre-allocated by the caller.
         */
        public void findAllLeafNodeHits(Ray ray, SceneNode context, ArrayList<SceneNode> arrayListOut1) {
            IntersectionTester.findAllLeafIntersections(ray, context, arrayListOut1);
        }

        /**
         * Finds the UI that "owns" a {@link com.sonyericsson.scenic.SceneNode}. If the SceneNode has not been associated with
         * a UI or if the UI is not a child of this instances UiRoot then null is returned.
         *
         * @param sceneNode The SceneNode to find the UI for.
         * @return A group or widget that "owns" the SceneNode, or null if not found.
         */
        public UiBase findUiOwner(SceneNode sceneNode) {
            return hitRecurse(sceneNode, mUiRoot);
        }

        /**
         * Returns the deepest UI whose root subtree holds sceneNode. Children are tried first, and
         * the first matching child wins. Returns null when the root of ui does not hold the node.
         */
        private UiBase hitRecurse(SceneNode sceneNode, UiBase ui) {
            if (!ui.getRoot().isAncestor(sceneNode)) {
                return null;
            }

            List<UiBase> children = ui.getChildren();
            for (int i = 0, n = children.size(); i < n; i++) {
                UiBase hitUi = hitRecurse(sceneNode, children.get(i));
                if (hitUi != null) {
                    return hitUi;
                }
            }
            return ui;
        }

        /**
         * Finds SceneNodes from a RAY that hit and are children of this instances UiRoot.
         *
         * @param ray The ray that will be tested against SceneNodes and their children.
         * @return All UI hits made by the ray in a ArrayList. The ArrayList is cleared
         * before any new result is added. Will contain leaf SceneNodes only.
         */
        public ArrayList<SceneNode> findNodeHits(Ray ray) {
            mHitListSceneNode.clear();
            // Without a root there is nothing to test, so the cleared, empty list is returned.
            if (mUiRoot == null || mUiRoot.getRoot() == null) {
                return mHitListSceneNode;
            }

            IntersectionTester.findAllLeafIntersections(ray, mUiRoot.getRoot(), mHitListSceneNode);
            return mHitListSceneNode;
        }

        /**
         * Hit tests and returns all UIs that are in the hit recursive path.
         *
         * @param ray The ray to perform hit tests with
         * @return An ArrayList with hit UIs. The result will contain the top-most hit object (leaf node) and
         * all of its ancestors. The order is arbitrary when more than one object is hit (e.g. a sibling and its parent).
         * The list is cleared before any new result is added.
         */
        public ArrayList<UiBase> findUiHits(Ray ray) {
            mHitList.clear();
            if (mUiRoot == null || mUiRoot.getRoot() == null) {
                return mHitList;
            }

            // This clears and refills mHitListSceneNode, so a list obtained from an earlier
            // findNodeHits call changes as well.
            ArrayList<SceneNode> hits = findNodeHits(ray);
            for (int t = 0, tn = hits.size(); t < tn; t++) {
                hitRecurse(hits.get(t), mUiRoot, mHitList);
            }

            return mHitList;
        }

        /**
         * Children are visited before ui is added, so each hit's deepest UI comes before its
         * ancestors. A leaf under widget W in group G under root R gives [W, G, R].
         */
        private void hitRecurse(SceneNode sceneNode, UiBase ui, ArrayList<UiBase> hitList) {
            if (!ui.getRoot().isAncestor(sceneNode)) {
                return;
            }

            List<UiBase> children = ui.getChildren();
            for (int i = 0, n = children.size(); i < n; i++) {
                hitRecurse(sceneNode, children.get(i), hitList);
            }

            // Leaves often share ancestors, and this check keeps each UI only once. A second leaf
            // under W2 in G then appends only W2.
            if (!hitList.contains(ui)) {
                hitList.add(ui);
            }
        }
    }

    /**
     * Tracks the single current drop target across the begin, update and finish calls of one drag.
     */
    public static class DragDropHelper {

        private DragDropContainer mCurrentContainer;
        private HitHelper mHitHelper;

        public DragDropHelper(HitHelper hit) {
            mHitHelper = hit;
        }

        public boolean hasValidTarget() {
            return mCurrentContainer != null;
        }

        private void findContainer(Ray ray, UiBase dragBase) {
            ArrayList<UiBase> hits = mHitHelper.findUiHits(ray);
            // The first accepting container in hit order wins, which for the first hit is its
            // innermost container. When none accepts, mCurrentContainer keeps its old value.
            for (int t = 0, n = hits.size(); t < n; t++) {
                UiBase base = hits.get(t);
                if (base instanceof DragDropContainer) {
                    DragDropContainer test = (DragDropContainer)base;
                    if (test.acceptsDragDrop(dragBase)) {
                        mCurrentContainer = test;
                        return;
                    }
                }
            }
        }

        public void beginDragDrop(Ray ray, UiBase dragBase) {
            // Cleared first because findContainer never resets it, so a target from an earlier
            // drag cannot carry over.
            mCurrentContainer = null;
            findContainer(ray, dragBase);
            if (mCurrentContainer != null) {
                mCurrentContainer.onDragDropOver(ray, dragBase);
            }
        }

        public void updateDragDrop(Ray ray, UiBase dragBase) {
            DragDropContainer previousContainer = mCurrentContainer;
            findContainer(ray, dragBase);
            // findContainer keeps the old target when nothing accepts, so once set the target
            // stays non-null. On a change, the old container gets leave before the new one gets
            // over.
            if (mCurrentContainer != previousContainer && previousContainer != null) {
                previousContainer.onDragDropLeave(ray, dragBase);
                mCurrentContainer.onDragDropOver(ray, dragBase);
            } else if (mCurrentContainer != null) {
                mCurrentContainer.onDragDropOver(ray, dragBase);
            }
        }

        public void finishDragDrop(Ray ray, UiBase dragBase) {
            if (mCurrentContainer != null) {
                // Cleared after the handover so that a repeated finish call does nothing.
                mCurrentContainer.onDragDropHandover(ray, dragBase);
                mCurrentContainer = null;
            }
        }

        public void cancelDragDrop() {
            // Drops the target without sending leave or handover to it.
            mCurrentContainer = null;
        }
    }
}
