package com.sonyericsson.album.video.scenesearch;

import android.net.Uri;

/**
 * Something that contains scene information.
 */
public interface SceneInfo {

    /**
     * Scene information type
     */
    enum Type {
        /**
         * Each index has its own image URI, which the adapter loads directly as a JPEG.
         */
        Image,
        /**
         * Frames are decoded from the URI at the scene's play position. The adapter opens a frame
         * loader from getUri(0) only for this type, so all indices are expected to share one
         * video.
         */
        Video
    }
    /**
     * Gets SceneInfo type.
     *
     * @return The SceneInfo type.
     */
    Type getType();

    /**
     * Gets scene image URI for display.
     *
     * @param index index of the scene, starts from 0. Less than the value
     *              returned by {@link #getCount(boolean)}.
     * @return scene image URI.
     *
     */
    Uri getUri(int index);

    /**
     * Gets play position of the scene.
     *
     * @param index Index of the scene, starts from 0. Less than the value
     *              returned by {@link #getCount(boolean)}.
     * @return The scene image's play position in milliseconds.
     *
     */
    int getPlayPosition(int index);

    /**
     * Gets the closest index.
     *
     * @param playPosition play position in millisecond.
     * @return the index of the closest scene.
     *
     */
    int getClosestIndex(int playPosition);

    /**
     * Gets count of scene images.
     *
     * @param isAll return all or applied skip. If false, applied skip.
     * @return Count of scene images. Always bigger than 0.
     *
     */
    int getCount(boolean isAll);

    /**
     * Sets skip interval value. {@link #getCount(boolean)} and
     * {@link #getPlayPosition(int)} are affected from this value.
     *
     * @param interval Skip interval value. Not allowed to smaller or equals to 0.
     *
     */
    void setSkipInterval(int interval);

    /**
     * Gets scene image width.
     *
     * @return Scene image width in pixel unit. Bigger than 0.
     */
    int getWidth();

    /**
     * Gets scene image height.
     *
     * @return Scene image height in pixel unit. Bigger than 0.
     */
    int getHeight();

}
