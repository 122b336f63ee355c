// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): size of a stored image.
package com.amazon.clouddrive.model;

/**
 * Size and orientation of an image node.
 */
public class ImageProperties {

    private Integer mWidth;
    private Integer mHeight;
    private String mOrientation;

    /** @return width in pixels */
    public Integer getWidth() {
        return mWidth;
    }

    /** @param width width in pixels */
    public void setWidth(Integer width) {
        mWidth = width;
    }

    /** @return height in pixels */
    public Integer getHeight() {
        return mHeight;
    }

    /** @param height height in pixels */
    public void setHeight(Integer height) {
        mHeight = height;
    }

    /** @return EXIF orientation, or null */
    public String getOrientation() {
        return mOrientation;
    }

    /** @param orientation EXIF orientation */
    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }
}
