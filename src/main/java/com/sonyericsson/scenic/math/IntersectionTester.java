package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Hit tests a ray against a scene graph. A node is hit when the ray meets its world bounding
 * volume; only leaves (nodes without children) are reported, and a subtree whose root the ray
 * misses is skipped whole.
 */
public class IntersectionTester {

    /** Sort order for {@link #findAllLeafIntersections(Ray, SceneNode, ArrayList, int, boolean)}:
     * traversal order. */
    public static final int SORT_NONE = 0;

    /** Sort order: nearest hit along the ray first. */
    public static final int SORT_NEAR_TO_FAR = 1;

    /** Sort order: farthest hit along the ray first. */
    public static final int SORT_FAR_TO_NEAR = -1;

    private IntersectionTester() {
    }

    /**
     * Finds the visible leaf nearest to the ray origin that the ray hits.
     *
     * @param ray the ray, in world space
     * @param root the subtree to test
     * @param hitPositionOut receives the world position of the hit; unchanged when nothing is hit
     * @return the nearest leaf hit, or null
     */
    public static SceneNode findLeafIntersection(Ray ray, SceneNode root, Vector3 hitPositionOut) {
        ArrayList<SceneNode> hits = new ArrayList<SceneNode>();
        ArrayList<Vector3> points = new ArrayList<Vector3>();
        collect(ray, root, true, hits, points);
        Vector3 origin = new Vector3(ray.getOrigin());
        SceneNode nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < hits.size(); i++) {
            Vector3 point = points.get(i);
            float distance = new Vector3(point).sub(origin).lengthSquared();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = hits.get(i);
                hitPositionOut.set(point);
            }
        }
        return nearest;
    }

    /**
     * Adds every visible leaf the ray hits to the list, in traversal order.
     *
     * @param ray the ray, in world space
     * @param root the subtree to test
     * @param result receives the leaves hit; not cleared first
     */
    public static void findAllLeafIntersections(Ray ray, SceneNode root,
            ArrayList<SceneNode> result) {
        findAllLeafIntersections(ray, root, result, SORT_NONE, true);
    }

    /**
     * Adds every leaf the ray hits to the list, in the given order.
     *
     * @param ray the ray, in world space
     * @param root the subtree to test
     * @param result receives the leaves hit; not cleared first
     * @param sortOrder {@link #SORT_NONE}, {@link #SORT_NEAR_TO_FAR} or {@link #SORT_FAR_TO_NEAR}
     * @param visibleOnly true to skip invisible nodes and their subtrees
     */
    public static void findAllLeafIntersections(Ray ray, SceneNode root,
            ArrayList<SceneNode> result, int sortOrder, boolean visibleOnly) {
        ArrayList<SceneNode> hits = new ArrayList<SceneNode>();
        ArrayList<Vector3> points = new ArrayList<Vector3>();
        collect(ray, root, visibleOnly, hits, points);
        if (sortOrder != SORT_NONE && hits.size() > 1) {
            final Vector3 origin = new Vector3(ray.getOrigin());
            final ArrayList<Integer> order = new ArrayList<Integer>();
            final float[] distances = new float[hits.size()];
            for (int i = 0; i < hits.size(); i++) {
                order.add(i);
                distances[i] = new Vector3(points.get(i)).sub(origin).lengthSquared();
            }
            final int sign = sortOrder > 0 ? 1 : -1;
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return sign * Float.compare(distances[a], distances[b]);
                }
            });
            for (Integer index : order) {
                result.add(hits.get(index));
            }
        } else {
            result.addAll(hits);
        }
    }

    private static void collect(Ray ray, SceneNode node, boolean visibleOnly,
            ArrayList<SceneNode> hits, ArrayList<Vector3> points) {
        if (node == null || (visibleOnly && !node.isVisible())) {
            return;
        }
        BoundingVolume volume = node.getWorldBoundingVolume();
        Vector3 point = new Vector3();
        if (volume == null || !ray.intersectsWith(volume, point)) {
            return;
        }
        int count = node.getChildCount();
        if (count == 0) {
            hits.add(node);
            points.add(point);
            return;
        }
        for (int i = 0; i < count; i++) {
            collect(ray, node.getChild(i), visibleOnly, hits, points);
        }
    }
}
