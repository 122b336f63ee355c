package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when runtime permissions the sign-in needs are not granted.
 */
public class InsufficientRuntimePermissionException extends Exception {

    private final String[] mRevokedPermissions;

    /**
     * @param revokedPermissions the permissions not granted
     */
    public InsufficientRuntimePermissionException(String[] revokedPermissions) {
        super("Runtime permissions not granted: " + java.util.Arrays.toString(revokedPermissions));
        mRevokedPermissions = revokedPermissions.clone();
    }

    /**
     * @return the permissions not granted
     */
    public String[] getRevokedPermissions() {
        return mRevokedPermissions.clone();
    }
}
