package com.sonyericsson.album.places.storage.quadtree;

/**
 * An object element of the collection currently living inside a specific {@link QuadTreeNode}.
 *
 * @param <T> The data type contained in a QuadTree.
 */
public class QuadTreeLeaf<T> {

    /**
     * The id of this object.
     */
    protected final int ID;

    /**
     * The latitude of the point.
     */
    protected final int LATITUDE;

    /**
     * The longitude of the point.
     */
    protected final int LONGITUDE;

    /**
     * The data object associated with the point given by LATITUDE and LONGITUDE.
     */
    protected final T OBJ;

    /**
     * Constructor.
     *
     * @param id The id of the leaf.
     * @param latitude The latitude of the point to add to a QuadTree.
     * @param longitude The longitude of the point to add to a QuadTree.
     * @param obj The data object of the point.
     */
    public QuadTreeLeaf(int id, int latitude, int longitude, T obj) {
        // All fields are final and in microdegrees, for example 62.473608 -> 62473608. A leaf
        // keeps the cell chosen for it at insertion.
        ID = id;
        LATITUDE = latitude;
        LONGITUDE = longitude;
        OBJ = obj;
    }
}
