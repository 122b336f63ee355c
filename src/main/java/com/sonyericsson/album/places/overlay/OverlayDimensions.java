package com.sonyericsson.album.places.overlay;

/**
 * A representation of the dimensions of an overlay.
 */
public class OverlayDimensions {

    /**
     * The coordinate for the top of the overlay.
     */
    public int NORTH;

    /**
     * The coordinate for the bottom of the overlay.
     */
    public int SOUTH;

    /**
     * The coordinate for the right of the overlay.
     */
    public int EAST;

    /**
     * The coordinate for the left of the overlay.
     */
    public int WEST;

    /**
     * Returns a new globe world dimensions.
     *
     * @return New dimensions.
     */
    public static OverlayDimensions newWorldDimensions() {
        // Each call returns a new instance, so callers may change it freely.
        OverlayDimensions dimensions = new OverlayDimensions();
        dimensions.setWorldDimensions();
        return dimensions;
    }

    /**
     * Returns true if this dimensions contains the other dimensions, else false.<br>
     * If two dimensions are equal the method will return true as well.<br>
     * To exclude dateline crossing, use {@link #isCrossingDateLine()}.
     *
     * @param dimensions The other dimensions.
     * @return True if the other dimensions fits within these.
     */
    public boolean contains(OverlayDimensions dimensions) {
        // equals() is not overridden here, so this shortcut only catches the same instance. The
        // edge checks assume neither box crosses the dateline. A null argument throws.
        if (equals(dimensions)) {
            return true;
        }

        if (dimensions.NORTH > NORTH) {
            return false;
        }

        if (dimensions.SOUTH < SOUTH) {
            return false;
        }

        if (dimensions.WEST < WEST) {
            return false;
        }

        if (dimensions.EAST > EAST) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the overlay dimensions is set. Set overlay dimensions is when at least one side is
     * different from zero.
     *
     * @return True if set.
     */
    public boolean isSet() {
        // All four edges at zero count as unset.
        return NORTH != 0 || SOUTH != 0 || WEST != 0 || EAST != 0;
    }

    /**
     * Checks if the overlay dimensions was crossing the dateline or not.
     *
     * @return True if dateline crossing.
     */
    public boolean isCrossingDateLine() {
        return WEST > EAST;
    }

    /**
     * Sets the overlay dimensions as a globe world dimension.
     */
    public void setWorldDimensions() {
        // Degrees times 1,000,000, the same scale as GeoPoint E6 values.
        WEST = -180000000;
        NORTH = 90000000;
        EAST = 180000000;
        SOUTH = -90000000;
    }
}
