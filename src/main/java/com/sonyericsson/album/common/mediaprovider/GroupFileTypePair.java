package com.sonyericsson.album.common.mediaprovider;

/**
 * A {@code GroupFileTypePair} is a helper class that keep two file type values
 * for the two ends of a scrollable group, i.e. for the cover item in the grid,
 * and for the image currently displayed in the viewer.
 * The latter of the two may be the same as the former, or it may belong to the
 * same group if it is an elemental file.
 */
public class GroupFileTypePair {

    /**
     * Both values are final, so a pair never changes after construction; a different cover or
     * image type needs a new pair.
     */
    private final int mCover;
    private final int mImage;

    /**
     * Creates a {@code GroupFileTypePair} object based on the two values
     * representing the type of the two ends of a scrollable group.
     * @param cover the type value for the group cover
     * @param image the type value for the element currently displayed
     */
    public GroupFileTypePair(int cover, int image) {
        // No range or equality check is made; the two values may be equal, as when the displayed
        // image is the cover itself.
        mCover = cover;
        mImage = image;
    }

    /**
     * Returns the type of the cover item in the group.
     * @return the value of the cover item in the group
     */
    public int getCover() {
        return mCover;
    }

    /**
     * Returns the type of the image item in the group, it may be the same as
     * the type of the group cover.
     * @return the value of the currently displayed image of the group
     */
    public int getImage() {
        return mImage;
    }
}
