package com.sonyericsson.album.places.storage.quadtree;

/**
 * a QuadTreeRect defining the "classified" area of an object in a QuadTree.
 * <p/>
 * To understand the coordinates in this class see the documentation of {@link QuadTree} and
 * all their consequences.
 */
public class QuadTreeRect {

    /**
     * The Top boundary of the rectangle.
     */
    protected final int NORTH;

    /**
     * The West boundary of the rectangle.
     */
    protected final int WEST;

    /**
     * The Bottom boundary of the rectangle.
     */
    protected final int SOUTH;

    /**
     * The East boundary of the rectangle.
     */
    protected final int EAST;

    /**
     * Constructor.
     *
     * @param latNorth The top bound of the rectangle to create.
     * @param lonWest The west bound of the rectangle to create.
     * @param latSouth The south bound of the rectangle to create.
     * @param lonEast The east bound of the rectangle to create.
     */
    public QuadTreeRect(int latNorth, int lonWest, int latSouth, int lonEast) {
        NORTH = latNorth;
        WEST = lonWest;
        SOUTH = latSouth;
        EAST = lonEast;
    }

    /**
     * Says if the passed rectangle intersects this rectangle area.
     *
     * @param rect The rectangle to verify
     * @return True if the rectangle intersects the space described by this rectangle.
     *         False otherwise.
     */
    public boolean within(QuadTreeRect rect) {
        // The receiver is the node's bounds and the argument is the query rectangle.
        return within(rect.NORTH, rect.WEST, rect.SOUTH, rect.EAST);
    }

    /**
     * Says if a point within the coordinates given is within the bounds of this rectangle.
     *
     * @param lat The latitude of the point to verify.
     * @param lon The longitude of the point to verify.
     * @return True if the point within the coordinates is within the bounds of this rectangle.
     *         False otherwise.
     */
    public boolean pointWithinBounds(int lat, int lon) {
        // Half-open: the west and north edges are included, the east and south excluded, so
        // adjacent cells never both claim a point. For example, with the bounds of the class
        // example, lon 180000000 or lat -90000000 lies in no cell.
        if ((lon >= WEST) && (lon < EAST)) {
            if ((lat <= NORTH) && (lat > SOUTH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overlap test in order: false if the query lies wholly north, south or east of this
     * rectangle. Otherwise the two overlap only when the query's east edge lies past this
     * rectangle's west edge.
     */
    private boolean within(int latNorth, int lonWest, int latSouth, int lonEast) {
        if (latSouth >= NORTH) {
            return false;
        } else if (latNorth < SOUTH) {
            return false;
        } else if (lonWest > EAST) {
            return false;
        } else if (lonEast > WEST) {
            return true;
        }
        return false;
    }

}
