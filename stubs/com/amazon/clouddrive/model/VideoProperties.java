// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): size and length of a stored video.
package com.amazon.clouddrive.model;

/**
 * Size, length and rotation of a video node.
 */
public class VideoProperties {

    private Integer mWidth;
    private Integer mHeight;
    private Double mDuration;
    private Integer mRotate;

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

    /** @return length in seconds */
    public Double getDuration() {
        return mDuration;
    }

    /** @param duration length in seconds */
    public void setDuration(Double duration) {
        mDuration = duration;
    }

    /** @return rotation in degrees */
    public Integer getRotate() {
        return mRotate;
    }

    /** @param rotate rotation in degrees */
    public void setRotate(Integer rotate) {
        mRotate = rotate;
    }
}
