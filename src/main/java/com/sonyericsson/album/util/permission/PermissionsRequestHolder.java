package com.sonyericsson.album.util.permission;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Implementation of PermissionsRequest that holds a hard-coded permission group or list of permissions
 * and check request code.
 *
 * This class implements PermissionsRequest by direct composition, without resolving any permission
 * groups.
 */
public class PermissionsRequestHolder implements PermissionsRequest {

    private final String[] mPermissions;
    private final int mRequestCode;

    /**
     * Construct a PermissionsRequestHolder consisting of a group of permissions and a request code.
     *
     * @param permissions The individual permissions requested by the request.
     * @param requestCode The request code of the request.
     */
    public PermissionsRequestHolder(@NonNull final String[] permissions, final int requestCode) {
        // Copied so later changes to the caller's array do not alter this request.
        mPermissions = permissions.clone();
        mRequestCode = requestCode;
    }

    @Override
    public String[] getPermissions(final Context context) {
        // A fresh copy each call, so callers may modify the result. The context is not used
        // because the list is fixed.
        return mPermissions.clone();
    }

    @Override
    public int getRequestCode() {
        return mRequestCode;
    }
}
