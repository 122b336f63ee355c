/*
 * Callback receiving the ResultList for one completed permission request.
 */
package com.sonyericsson.album.video.security;

public interface IPermissionListener {

    void onPermissionResult(PermissionManager.ResultList results);
}
