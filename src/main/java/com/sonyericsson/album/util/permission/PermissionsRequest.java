package com.sonyericsson.album.util.permission;

import android.content.Context;

/**
 * Defines an interface for the Activity to function as a permissions request for one or more
 * Runtime Permission.
 */
public interface PermissionsRequest {
    /**
     * Gets the permissions required to cover the features enabled by this request.
     *
     * @param context The context
     * @return The required permissions
     */
    String[] getPermissions(Context context);

    /**
     * Gets the request code. This value will be used in calling the corresponding call-back
     * method.
     *
     * @return The request code
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    int getRequestCode();
}
