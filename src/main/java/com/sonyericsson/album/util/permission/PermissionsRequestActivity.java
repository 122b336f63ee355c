package com.sonyericsson.album.util.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Defines a transparent Activity which requests permissions and calls callback methods
 * based on the permission request result.
 */
public abstract class PermissionsRequestActivity extends AppCompatActivity {

    /**
     * Extra field of permissions.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Extra field of request code.
     */
    public static final String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Invalid request code.
     */
    private static final int INVALID_REQUEST_CODE = -1;

    private int mRequestCode;
    private String[] mPermissions;

    /**
     * Requests a Runtime Permission request.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mPermissions = i.getStringArrayExtra(EXTRA_PERMISSIONS);
        // -1 marks a missing code, so callers must use a request code other than -1.
        mRequestCode = i.getIntExtra(EXTRA_REQUEST_CODE, INVALID_REQUEST_CODE);
        // Missing extras end the activity without calling either callback.
        if (mPermissions == null || mRequestCode == INVALID_REQUEST_CODE) {
            finish();
        } else {
            PermissionsRequest request = new PermissionsRequestHolder(mPermissions, mRequestCode);
            // If everything is already granted, onPermissionsGranted runs with no dialog.
            if (AlbumPermissions.isRequestRequired(this, request)) {
                AlbumPermissions.requestPermissions(this, request);
            } else {
                onPermissionsGranted();
            }
        }
    }

    /**
     * Hooks the method to handle the permissions request result.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     {@link PackageManager#PERMISSION_GRANTED} or
     *                     {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // This runs before dispatch and for every request code, whatever grantResults holds.
        AlbumPermissions.onRequestPermissionsResult(this, permissions);

        PermissionsRequestResult r = new PermissionsRequestResult(requestCode, permissions,
                grantResults);
        // Results for other request codes go to the superclass, not to the callbacks.
        if (r.getRequestCode() == mRequestCode) {
            if (grantResults.length > 0 && !r.hasDeniedPermissions()) {
                onPermissionsGranted();
            } else {
                onPermissionsDenied(r);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called when requested permissions are granted.
     */
    protected abstract void onPermissionsGranted();

    /**
     * Called when at least one of requested permissions are denied.
     *
     * @param requestResult The request result
     */
    protected abstract void onPermissionsDenied(PermissionsRequestResult requestResult);
}
