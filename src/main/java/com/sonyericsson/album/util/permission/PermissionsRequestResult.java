package com.sonyericsson.album.util.permission;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the result of a permissions request.
 *
 * An instance contains the request code together with the result from the request callback.
 * Further, it contains the list of modified permissions.
 */
public class PermissionsRequestResult {

    /**
     * Keyed by permission name, so a permission listed twice keeps only the last grant result.
     */
    private final Map<String, Integer> mResults = new HashMap<>();
    private final int mRequestCode;

    /**
     * Create an instance according to permissions, grantResults and requestCode. These parameters
     * should be identical to parameters passed into
     * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])} or
     * {@link android.app.Fragment#onRequestPermissionsResult(int, String[], int[])}.
     *
     * @param requestCode The request code passed in.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     *            PackageManager#PERMISSION_GRANTED or PackageManager#PERMISSION_DENIED. Never null.
     */
    public PermissionsRequestResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        mRequestCode = requestCode;
        // The loop runs over grantResults, so extra entries in permissions are ignored and a
        // shorter permissions array throws ArrayIndexOutOfBoundsException.
        for (int i = 0, count = grantResults.length; i < count; i++) {
            mResults.put(permissions[i], grantResults[i]);
        }
    }

    /**
     * Returns the request code associated with this result.
     */
    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Returns true if any permission of the requested group was denied.
     *
     * @return True if any permission of the requested group was denied.
     */
    public boolean hasDeniedPermissions() {
        // An empty result, such as a request interrupted before any answer, counts as having no
        // denials.
        for (Map.Entry<String, Integer> entry : mResults.entrySet()) {
            if (entry.getValue() == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the permissions that were denied in the request.
     *
     * @return A collection containing the denied permissions. If no permissions were denied, returns
     *         null.
     */
    public String[] getDeniedPermissions() {
        // Entries come from a HashMap, so the order need not match the original request order.
        List<String> deniedList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mResults.entrySet()) {
            if (entry.getValue() == PackageManager.PERMISSION_DENIED) {
                deniedList.add(entry.getKey());
            }
        }

        // Callers must handle null rather than an empty array.
        if (deniedList.isEmpty()) {
            return null;
        } else {
            final String[] array = new String[deniedList.size()];
            deniedList.toArray(array);
            return array;
        }
    }

    /**
     * Return the permissions that were modified by this result.
     *
     * @return A collection containing all permissions modified by this result. If no permissions were
     *         relevant for the result, returns null.
     */
    public String[] getPermissions() {
        // Null, not an empty array, when no results were passed in.
        if (mResults.isEmpty()) {
            return null;
        }
        final String[] array = new String[mResults.size()];
        mResults.keySet().toArray(array);
        return array;
    }
}
