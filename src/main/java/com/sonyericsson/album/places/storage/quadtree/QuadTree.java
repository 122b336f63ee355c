package com.sonyericsson.album.places.storage.quadtree;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A QuadTree implementation useful for fast lookups of locations in large spaces.
 * <p/>
 * The coordinates are constricted to being on earth only and their values eligible of being used
 * are eligible of being represented by micro degrees. Examples:
 * <ul>
 * <li>62.473608, -114.48672 -> 62473608, -114486720</li>
 * <li>QuadTree<MyObj> tree = new QuadTree<MyObj>(new Rect(-180000000, 90000000, 180000000, -90000000);</li>
 * </ul>
 * The left and right parameters of a rectangle cause the bounds between
 * left and right to be the search target if left < right. In two cases this is not true:
 * <ol>
 * <li>left > right: then the region left, 180000000 should be included, and -180000000, right</li>
 * <li>left == right: then the region is the same as the above,
 * and symbolises a region spanning the two globe edges.</li>
 * </ol>
 *
 * @param <T> The data type to store along with each location.
 */
public class QuadTree<T> implements QuadCollection<T> {

    /**
     * A node splits once it holds more than this many items, unless they all sit on one point.
     */
    private static final int MAX_NUM_OF_ITEMS = 20;
    private final QuadTreeNode<T> TOP;

    /**
     * Constructor.
     *
     * @param zone The whole zone in Earth to limit the QuadTree to.
     */
    public QuadTree(Rect zone) {
        // Rect.top and Rect.bottom are used as north and south latitudes, so top must be the
        // larger value, as in the class example.
        TOP = new QuadTreeNode<T>(zone.top, zone.left, zone.bottom, zone.right, MAX_NUM_OF_ITEMS,
                QuadTreeNode.NO_MIN_SIZE);
    }

    @Override
    public boolean put(int id, int lat, int lon, T obj) {
        return TOP.put(id, lat, lon, obj);
    }

    @Override
    public void clear() {
        TOP.clear();
    }

    @Override
    public List<T> get(int latNorth, int lonWest, int latSouth, int lonEast) {
        List<T> list = new ArrayList<T>();
        // Both values are ints, so the abs test is true only when lonWest == lonEast. Equal
        // longitudes therefore take the globe-edge path below.
        if (lonWest <= lonEast && !(Math.abs(lonWest - lonEast) < 0.001)) {
            return TOP.get(latNorth, lonWest, latSouth, lonEast, list);
        }
        // The region crosses the globe edge, so search both sides of it.
        list = TOP.get(latNorth, -180000000, latSouth, lonEast, list);
        return TOP.get(latNorth, lonWest, latSouth, 180000000, list);
    }

    @Override
    public int size() {
        return TOP.size();
    }

    @Override
    public T getObject(int id) {
        // The id is not tied to a position, so this walks every node.
        QuadTreeLeaf<T> leaf = TOP.getObject(id);
        if (leaf != null) {
            return leaf.OBJ;
        }
        return null;
    }

}
