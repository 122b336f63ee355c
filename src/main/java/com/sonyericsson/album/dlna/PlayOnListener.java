package com.sonyericsson.album.dlna;

import com.sonyericsson.album.util.ErrorInfo;

/**
 * PlayOnListener.
 */
public interface PlayOnListener {
    /**
     * This method will be called when starting playing on any device.
     */
    void onStart();

    /**
     * This method will be called when finishing playing on any device.
     */
    void onFinish();

    /**
     * This method will be called on DLNA video is finished to prepare.
     */
    void onShown();

    /**
     * This method will be called on DLNA video is finished to release.
     */
    void onReleased();

    /**
     * This method will be called when DLNA player gets any errors.
     *
     * @param errInfo the ErrorInfo object.
     */
    void onError(final ErrorInfo errInfo);
}
