package com.sonyericsson.album.debug.permission;

/**
 * Represents a permission.
 */
public class Permission {

    /**
     * All fields are set once in the constructor. The level drives colour, label and sort order,
     * so a null level makes the switches in DebugPermissionUtil throw.
     */
    private final boolean mIsGranted;
    private final String mName;
    private final ProtectionLevel mProtectionLevel;

    /**
     * Creates a permission.
     *
     * @param isGranted true if the permission has been granted.
     * @param name The permission name.
     * @param protectionLevel The protection level.
     */
    public Permission(boolean isGranted, String name, ProtectionLevel protectionLevel) {
        mIsGranted = isGranted;
        mName = name;
        mProtectionLevel = protectionLevel;
    }

    /**
     * Checks if the permission has been granted.
     * @return true if it has been granted.
     */
    public boolean isGranted() {
        return mIsGranted;
    }

    /**
     * Gets the permission name.
     * @return The name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the protection level.
     * @return The protection level.
     */
    public ProtectionLevel getProtectionLevel() {
        return mProtectionLevel;
    }
}
