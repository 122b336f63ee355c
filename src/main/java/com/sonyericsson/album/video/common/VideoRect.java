package com.sonyericsson.album.video.common;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * The corners of the rectangle a video is shown in, in screen coordinates.
 */
public class VideoRect {

    private final Rect mRect;

    /**
     * @param rect the rectangle of the video
     */
    public VideoRect(Rect rect) {
        mRect = new Rect(rect);
    }

    /**
     * @return the top left corner
     */
    public Point getLeftTop() {
        return new Point(mRect.left, mRect.top);
    }

    /**
     * @return the top right corner
     */
    public Point getRightTop() {
        return new Point(mRect.right, mRect.top);
    }

    /**
     * @return the bottom left corner
     */
    public Point getLeftBottom() {
        return new Point(mRect.left, mRect.bottom);
    }

    /**
     * @return the bottom right corner
     */
    public Point getRightBottom() {
        return new Point(mRect.right, mRect.bottom);
    }
}
