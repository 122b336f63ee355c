package com.sonyericsson.scenic.util;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Performs a sorting to be able to guarantee some kind of render order
 * from the nearest "z" to the farthest "z" (relative to Camera position).
 */
public class DepthSorter implements Comparator<SceneNode> {

    /**
     * Will make sure {@link SceneNode}s that is closest to the camera is sorted
     * to the front of the list.
     */
    public final static int SORT_CLOSEST_FIRST = 1;

    /**
     * Will make sure {@link SceneNode}s that is closest to the camera is sorted
     * to the back of the list.
     */
    public final static int SORT_FARTHEST_FIRST = 2;

    /**
     * Only mPlaneNz starts at 1, and the other two start at 0. Until setCamera runs, the depth
     * axis is (0, 0, 1).
     */
    float mPlaneNx, mPlaneNy, mPlaneNz = 1.0f;
    /**
     * compare writes into these scratch vectors, so one instance must sort only one list at a
     * time.
     */
    private Vector3 nodeAPos = new Vector3();
    private Vector3 nodeBPos = new Vector3();
    private int mSortType;

    /**
     * Simple (bubble) sort algorithm. This one is very costly. Use this for short lists.
     *
     * @param camera   the target camera to perform a sort on.
     * @param list     the list to sort, the order of nodes in this list is changed directly!
     * @param sortType the sort order to use.
     */
    public void simpleSort(Camera camera, ArrayList<SceneNode> list, int sortType) {
        // Set loop variables
        int listLength = list.size();
        int innerLoop;
        boolean listIsOrdered = false;
        // The axis and the sort order must be set before the first compare call.
        setCamera(camera);
        mSortType = sortType;

        // Order 'list' using "bubble sort"
        while (listIsOrdered == false) {
            // Full passes repeat until one makes no swap. An empty or single-element list ends
            // after one pass.
            listIsOrdered = true;
            for (innerLoop = 1; innerLoop < listLength; innerLoop++) {
                SceneNode node0 = list.get(innerLoop - 1);
                SceneNode node1 = list.get(innerLoop);
                int result = compare(node0, node1);
                // Only a strictly positive result swaps, so nodes at equal depth keep their
                // relative order.
                if (result > 0) {
                    // Switch elements
                    list.set(innerLoop - 1, node1);
                    list.set(innerLoop, node0);
                    listIsOrdered = false;
                }
            }
        }
    }

    /**
     * Performs a "depth sort" based on the position of the plane,
     * the Quicksort algorithm will be used for the sorting (fast).
     * The result will guaranty that the farthest (relative to camera plane) objects
     * are in the front of the list.
     *
     * @param camera the camera to sort projections against.
     * @param list   the list to be sorted. The order of {@link SceneNode}s in this list is changed
     *               directly.
     */
    public void sort(Camera camera, ArrayList<SceneNode> list) {
        setCamera(camera);
        mSortType = SORT_FARTHEST_FIRST;
        // For an empty list hi is -1, and quickSort does nothing.
        quickSort(list, 0, list.size() - 1, this);
    }

    /**
     * Performs a "depth sort" based on the position of the plane,
     * using {@link Collections#sort(java.util.List, Comparator)}.
     *
     * @param camera   the camera to sort projections against.
     * @param list     the list to be sorted. The order of {@link SceneNode}s in this list is changed
     *                 directly.
     * @param sortType the sort order to use, {@link #SORT_CLOSEST_FIRST} or {@link #SORT_FARTHEST_FIRST}.
     */
    public void sort(Camera camera, ArrayList<SceneNode> list, int sortType) {
        setCamera(camera);
        mSortType = sortType;
        // Collections.sort is stable, so nodes at equal depth keep their input order here.
        Collections.sort(list, this);
    }

    /**
     * Performs a "depth sort" based on the position of the plane,
     * the Quicksort algorithm will be used for the sorting (fast).
     * The result will guaranty that the farthest (relative to camera plane) objects
     * are in the front of the list. The camera has to be manually set before this method can be called!
     *
     * @param list the list to be sorted. The order of {@link SceneNode}s in this list is changed
     *             directly.
     */
    public void sort(ArrayList<SceneNode> list) {
        // Uses the axis left by the last setCamera call, or (0, 0, 1) if it was never called.
        mSortType = SORT_FARTHEST_FIRST;
        quickSort(list, 0, list.size() - 1, this);
    }

    /**
     * Set a camera that the node positions will be depth sorted against.
     *
     * @param camera the camera to sort projections from, this object is not modified but only read by
     *               the method.
     */
    public void setCamera(Camera camera) {
        // The inverted normal of the first frustum plane is used as the depth axis.
        Vector3 n = camera.getFrustum().getPlane(0).getNormal();
        mPlaneNx = -n.x;
        mPlaneNy = -n.y;
        mPlaneNz = -n.z;
    }

    @Override
    public int compare(SceneNode node0, SceneNode node1) {
        int compareResult = 0;

        // Only the translation of the world matrix is used, so a node's depth is the depth of its
        // origin regardless of size or rotation.
        node0.getWorldTransform().getMatrix().getTranslate(nodeAPos);
        node1.getWorldTransform().getMatrix().getTranslate(nodeBPos);

        if (Float.isNaN(nodeAPos.x)
                || Float.isNaN(nodeAPos.y)
                || Float.isNaN(nodeAPos.z)
                || Float.isNaN(nodeBPos.x)
                || Float.isNaN(nodeBPos.y)
                || Float.isNaN(nodeBPos.z)) {
            // A position containing NaN compares equal to any node, so that pair is never
            // reordered.
            return 0;
        }

        // Calc distance against camera plane
        float distA = mPlaneNx * nodeAPos.x
                + mPlaneNy * nodeAPos.y
                + mPlaneNz * nodeAPos.z;
        float distB = mPlaneNx * nodeBPos.x
                + mPlaneNy * nodeBPos.y
                + mPlaneNz * nodeBPos.z;
        // A larger projected distance sorts first. distA 2 and distB 5 give 1, which puts B before
        // A. Equal distances give 0.
        if (distA != distB) {
            compareResult = distA < distB ? 1 : -1;
        }

        // Negation flips the order, and a result of 0 stays 0.
        if (mSortType == SORT_CLOSEST_FIRST) {
            compareResult = -compareResult;
        }

        return compareResult;
    }

    /*
     * Quicksort using the last element of each range as pivot.
     */

    private static void quickSort(ArrayList<SceneNode> a, int lo0, int hi0, Comparator<SceneNode> comp) {
        // A range of zero or one element (hi0 <= lo0) is already sorted. The pivot index is
        // excluded from both recursive calls.
        if (hi0 - lo0 > 0) {
            int pivotIndex = partition(a, lo0, hi0, comp);
            quickSort(a, lo0, pivotIndex - 1, comp);
            quickSort(a, pivotIndex + 1, hi0, comp);
        }
    }

    private static int partition(ArrayList<SceneNode> a, int low, int high, Comparator<SceneNode> comp) {
        // Elements that compare below the pivot at high are moved to the front, and the pivot is
        // then swapped into storeIndex, its final place. If 2 of 5 compare below it, the pivot
        // lands at low + 2.
        int storeIndex = low;
        for (int i = low; i < high; i++) {
            if (comp.compare(a.get(i), a.get(high)) < 0) {
                swap(a, i, storeIndex);
                storeIndex++;
            }
        }
        swap(a, high, storeIndex);
        return storeIndex;
    }

    private static void swap(ArrayList<SceneNode> a, int index1, int index2) {
        SceneNode tmp = a.get(index1);
        a.set(index1, a.get(index2));
        a.set(index2, tmp);
    }
}
