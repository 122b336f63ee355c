package com.sonyericsson.album.video.bitmapmanager;

/**
 * ILoaderClosable.
 */
public interface ILoaderClosable {
    /**
     * Close.
     */
    void close();
}
