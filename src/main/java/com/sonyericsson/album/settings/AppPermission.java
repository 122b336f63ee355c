package com.sonyericsson.album.settings;

/**
 * One special app permission shown in the permission dialog: its title and whether the user
 * allows it. Kept in memory until {@link AppPermissionSettings#setAppPermissions} stores it.
 */
public class AppPermission {

    private final String mTitle;

    private boolean mEnabled;

    /**
     * Creates a permission entry.
     *
     * @param title the title shown for the permission
     * @param enabled true if the permission is allowed
     */
    public AppPermission(String title, boolean enabled) {
        mTitle = title;
        mEnabled = enabled;
    }

    /**
     * @return true if the permission is allowed
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Allows or denies the permission.
     *
     * @param enabled true to allow it
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * @return the title, which list adapters show as the item text
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
