package com.sonyericsson.album.places.storage.quadtree;

import java.util.List;

/**
 * Interface used to provide a general interface with QuadTree-like functionality.
 *
 * @param <T> The data type to provide.
 */
public interface QuadCollection<T> {

    /**
     * Adds a point to the collection. Such a point is simply an object eligible of being contained
     * in this collection.
     *
     * @param id The collection id of the point.
     * @param lat The latitude of the point.
     * @param lon The longitude of the point.
     * @param obj The data to associate with this point.
     * @return True if the point was added successfully, false otherwise.
     */
    boolean put(int id, int lat, int lon, T obj);

    /**
     * Removes all points from the underlying collection.
     */
    void clear();

    /**
     * Gets all objects currently in a collection within a range specified by the input parameters.
     *
     * @param north The top latitude of the rectangle delimiting the search.
     * @param west The west longitude of the rectangle delimiting the search.
     * @param south The bottom latitude of the rectangle delimiting the search.
     * @param east The east longitude of the rectangle delimiting the search.
     * @return The list with the objects found or an empty list if none found.
     */
    List<T> get(int north, int west, int south, int east);

    /**
     * Gets the number of leafs (objects) in the tree.
     * @return The number of objects in the tree.
     */
    int size();

    /**
     * Gets the first object matching the id.
     * @param id The id of the object wanted.
     * @return The object matching the id. Returns null if none found.
     */
    T getObject(int id);

}
