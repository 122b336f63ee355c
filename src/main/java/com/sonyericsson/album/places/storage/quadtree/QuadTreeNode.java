package com.sonyericsson.album.places.storage.quadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * A QuadTreeNode object that exists standalone or is a child of another QuadTreeNode.
 * <p/>
 * To understand the coordinates in this class see the documentation of {@link QuadTree} and
 * all their consequences.
 *
 * @param <T> The data type embedded in this tree.
 */
public class QuadTreeNode<T> {

    /**
     * Value meaning that there is no minimum node size.
     */
    protected static final int NO_MIN_SIZE = -1;

    /**
     * Indexes into mChildren. getObject() and get() visit the children in this order, so with
     * duplicate ids a north-west match wins.
     */
    private static final int NORTHWEST = 0;
    private static final int NORTHEAST = 1;
    private static final int SOUTHEAST = 2;
    private static final int SOUTHWEST = 3;
    private QuadTreeRect mBounds;
    private int mMinSize;
    private int mMaxItems;
    private List<QuadTreeLeaf<T>> mItems;
    private QuadTreeNode<T>[] mChildren;
    /**
     * True while every item in this node shares mFirstLat/mFirstLon. Splitting could never
     * separate such items, so this flag blocks the split.
     */
    private boolean mAllTheSamePoint;
    private int mFirstLat;
    private int mFirstLon;

    /**
     * Constructor.
     *
     * @param latNorth Top bound of the tree.
     * @param lonWest West bound of the tree.
     * @param latSouth Bottom bound of the tree.
     * @param lonEast East bound of the tree.
     * @param maxItems Max items to split the QuadTree.
     */
    public QuadTreeNode(int latNorth, int lonWest, int latSouth, int lonEast, int maxItems) {
        // A node built with this constructor has no minimum size. split() passes the parent's
        // minimum size on to the children.
        this(latNorth, lonWest, latSouth, lonEast, maxItems, NO_MIN_SIZE);
    }

    /**
     * Constructor
     *
     * @param latNorth Top bound of the tree.
     * @param lonWest West bound of the tree.
     * @param latSouth Bottom bound of the tree.
     * @param lonEast East bound of the tree.
     * @param maxItems Max items to split the QuadTree.
     * @param minSize The minimum dimension in microdegrees to split a QuadTree.
     */
    public QuadTreeNode(int latNorth, int lonWest, int latSouth, int lonEast, int maxItems,
            int minSize) {
        mBounds = new QuadTreeRect(latNorth, lonWest, latSouth, lonEast);
        mMaxItems = maxItems;
        mMinSize = minSize;
        mItems = new ArrayList<QuadTreeLeaf<T>>();
    }

    /**
     * Adds a point to the QuadTree with an object bound to it.
     *
     * @param id The id of the object to add to the tree.
     * @param latitude The latitude where the object is located, given in microdegrees.
     * @param longitude The longitude where the object is located, given in microdegrees.
     * @param obj The object to add to the tree and bind to the given coordinates.
     * @return True if the point was added, false otherwise.
     */
    public boolean put(int id, int latitude, int longitude, T obj) {
        return put(new QuadTreeLeaf<T>(id, latitude, longitude, obj));
    }

    /**
     * Adds a point to the tree with an object bound to it.
     * <p/>
     * If the max count is reached, then this node is destined to be split in four.
     *
     * @param leaf The leaf to add to the tree.
     * @return true if the point was inserted, false otherwise.
     */
    public boolean put(QuadTreeLeaf<T> leaf) {
        int lat = leaf.LATITUDE;
        int lon = leaf.LONGITUDE;
        // Only nodes without children hold items. The bounds are checked only through getChild(),
        // so a node with no children yet accepts any point.
        if (mChildren == null) {
            mItems.add(leaf);
            if (mItems.size() == 1) {
                mAllTheSamePoint = true;
                mFirstLat = lat;
                mFirstLon = lon;
            } else if ((mFirstLat != lat) || (mFirstLon != lon)) {
                mAllTheSamePoint = false;
            }
            // With maxItems 20, the 21st distinct-point item triggers a split. If all 21 share one
            // point, the list simply keeps growing.
            if ((mItems.size() > mMaxItems) && !mAllTheSamePoint) {
                split();
            }
        } else {
            // Null means the point lies outside this node's bounds or outside every child; the
            // leaf is not stored and false is returned.
            QuadTreeNode<T> node = getChild(lat, lon);
            if (node != null) {
                return node.put(leaf);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes a leaf from the tree.
     *
     * @param leaf The leaf to remove.
     * @return The object of the removed leaf. Returns null if leaf does not match any object in
     *         the tree.
     */
    public T remove(QuadTreeLeaf<T> leaf) {
        if (mChildren == null) {
            QuadTreeLeaf<T> node;
            for (int i = 0; i < mItems.size(); i++) {
                node = mItems.get(i);
                // Matches the data object by reference, not by id. The coordinates only pick which
                // node to search.
                if (leaf.OBJ == node.OBJ) {
                    // TODO : Collapse tree properly after removing, if necessary.
                    mItems.remove(i);
                    return node.OBJ;
                }
            }
        } else {
            QuadTreeNode<T> node = getChild(leaf.LATITUDE, leaf.LONGITUDE);
            if (node != null) {
                return node.remove(leaf);
            }
        }
        return null;
    }

    /**
     * Clears the tree removing all its leafs and recursively their owner children.
     */
    public void clear() {
        // Children are cleared before being dropped, and the node becomes a childless node again
        // with its original bounds.
        mItems.clear();
        if (mChildren != null) {
            for (int i = 0; i < mChildren.length; i++) {
                mChildren[i].clear();
            }
            mChildren = null;
        }
    }

    /**
     * Gets the leafs from the QuadTree.
     *
     * @param latNorth Top bound of the box containing the points to get.
     * @param lonWest West bound of the box containing the points to get.
     * @param latSouth Bottom bound of the box containing the points to get.
     * @param lonEast East bound of the box containing the points to get.
     * @param list the list where the leafs should be inserted in.
     * @return the list with leafs found matching the coordinates requested.
     */
    public List<T> get(int latNorth, int lonWest, int latSouth, int lonEast, List<T> list) {
        return get(new QuadTreeRect(latNorth, lonWest, latSouth, lonEast), list);
    }

    /**
     * Returns the leaf, if any.
     * <p/>
     * The leaf is found by matching its id.
     *
     * @param id The id of the object to match.
     * @return The leaf, or null.
     */
    public QuadTreeLeaf<T> getObject(int id) {
        // Ids are unrelated to position, so the whole subtree is searched and the first match in
        // child order is returned.
        if (null == mChildren) {
            for (QuadTreeLeaf<T> leaf : mItems) {
                if (leaf.ID == id) {
                    return leaf;
                }
            }
            return null;
        } else {
            QuadTreeLeaf<T> leaf;
            for (int i = 0; i < mChildren.length; i++) {
                leaf = mChildren[i].getObject(id);
                if (null != leaf) {
                    return leaf;
                }

            }
            return null;
        }
    }

    /**
     * Gets the number of leafs (objects) in this tree and recursively their children.
     * @return The number of objects in the tree.
     */
    public int size() {
        if (mChildren == null) {
            return mItems.size();
        }
        int size = 0;
        for (int i = 0; i < mChildren.length; i++) {
            size += mChildren[i].size();
        }
        return size;
    }

    private void split() {
        // A split is skipped only when both the height and the width are below mMinSize. The node
        // then keeps holding more than mMaxItems.
        if (mMinSize != NO_MIN_SIZE) {
            if ((Math.abs(mBounds.NORTH - mBounds.SOUTH) < mMinSize)
                    && (Math.abs(mBounds.EAST - mBounds.WEST) < mMinSize)) {
                return;
            }
        }
        // Example: north 90000000 and south -90000000 give latMed 0. East 180000000 and west
        // -180000000 give lonMed 0. The children share these median lines.
        int latMed = (int)((double)mBounds.NORTH - (double)(mBounds.NORTH - mBounds.SOUTH) / 2);
        int lonMed = (int)((double)mBounds.EAST - (double)(mBounds.EAST - mBounds.WEST) / 2);
        mChildren = (QuadTreeNode<T>[])new QuadTreeNode[4];
        mChildren[NORTHWEST] = new QuadTreeNode<T>(mBounds.NORTH, mBounds.WEST, latMed,
                lonMed, mMaxItems, mMinSize);
        mChildren[NORTHEAST] = new QuadTreeNode<T>(mBounds.NORTH, lonMed, latMed,
                mBounds.EAST, mMaxItems, mMinSize);
        mChildren[SOUTHEAST] = new QuadTreeNode<T>(latMed, lonMed, mBounds.SOUTH,
                mBounds.EAST, mMaxItems, mMinSize);
        mChildren[SOUTHWEST] = new QuadTreeNode<T>(latMed, mBounds.WEST, mBounds.SOUTH,
                lonMed, mMaxItems, mMinSize);
        // Items are copied and mItems cleared so this node ends up empty. With mChildren now set,
        // put() routes each copy into a child. A point no child contains is left out, since
        // put()'s return value is ignored here.
        ArrayList<QuadTreeLeaf<T>> list = new ArrayList<QuadTreeLeaf<T>>(mItems);
        mItems.clear();
        for (QuadTreeLeaf<T> node : list) {
            this.put(node);
        }
    }

    /**
     * Children share their median edges. The half-open bounds test puts a point lying on latMed or
     * lonMed in exactly one child.
     */
    private QuadTreeNode<T> getChild(int lat, int lon) {
        if (mBounds.pointWithinBounds(lat, lon)) {
            if (mChildren == null) {
                return this;
            }
            for (int i = 0; i < mChildren.length; i++) {
                if (mChildren[i].mBounds.pointWithinBounds(lat, lon)) {
                    return mChildren[i].getChild(lat, lon);
                }
            }
        }
        return null;
    }

    private List<T> get(QuadTreeRect rect, List<T> list) {
        if (mChildren == null) {
            for (QuadTreeLeaf<T> node : mItems) {
                if (rect.pointWithinBounds(node.LATITUDE, node.LONGITUDE)) {
                    list.add(node.OBJ);
                }
            }
        } else {
            for (int i = 0; i < mChildren.length; i++) {
                // Skips children whose bounds do not overlap the query, so only overlapping
                // subtrees are walked.
                if (mChildren[i].mBounds.within(rect)) {
                    mChildren[i].get(rect, list);
                }
            }
        }
        return list;
    }

}
