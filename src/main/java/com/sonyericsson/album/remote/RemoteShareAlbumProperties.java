package com.sonyericsson.album.remote;

/**
 * Implemented by items that browse a remote-share host, which expose its device id.
 */
public interface RemoteShareAlbumProperties {
    String getDeviceId();

    /**
     * Tells whether the remote share options are offered for this item.
     *
     * @return true if the remote share options are supported
     */
    boolean isRemoteShareOptionsSupported();
}
