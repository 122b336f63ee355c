package com.sonyericsson.album.remote;

/**
 * Implemented by items that browse a remote-share host, which expose its device id.
 */
public interface RemoteShareAlbumProperties {
    String getDeviceId();
}
