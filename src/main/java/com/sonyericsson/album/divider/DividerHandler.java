package com.sonyericsson.album.divider;

/**
 * Interface for accessing the dividers positions and handling of items.
 */
public interface DividerHandler {

    /**
     * An invalid position value.
     */
    int POSITION_INVALID = -1;

    /**
     * Gets all the divider positions.
     *
     * @return The positions of all dividers
     */
    int[] getDividerPositions();

    /**
     * Adds an item.
     *
     * @param date The item date of taken in milliseconds from 1970.
     * @param cursorPos The position in the cursor of the item
     * @param last Indicates to the manager that the item is last in the cursor
     */
    void addDivider(long date, int cursorPos, boolean last);

    /**
     * Maps a list position to a cursor position. Valid for what is added to date.
     *
     * @param listPos The position in the list
     * @return The corresponding position in the cursor, or POSITION_INVALID
     */
    int getCursorPosition(int listPos);

    /**
     * Gets the Divider reference associated with a certain position.
     *
     * @param position The divider position
     * @return The divider corresponding to the position, or null if position is invalid.
     */
    Divider getDivider(int position);

    /**
     * Returns whether the position is valid for a divider.
     *
     * @param position The position in the list
     * @return Whether the position may point to a divider, and there is one there
     * @see #isEnabled()
     */
    boolean isDivider(int position);

    /**
     * Finished building what dates that the pos points at.
     *
     * @return True if done with building divider data.
     */
    boolean isFinished();

    /**
     * Gets the number of dividers.
     *
     * @return The number of dividers
     */
    int getNoOfDividers();

    /**
     * Gets whether a position is behind a divider, i.e. first item in a new "segment".
     *
     * @param position The item in the visible list
     * @return True if it's a divider, otherwise false.
     */
    boolean isRoadSign(int position);

    /**
     * Returns true if divider showing is enabled.
     *
     * @return True for enabled dividers
     */
    boolean isEnabled();
}
