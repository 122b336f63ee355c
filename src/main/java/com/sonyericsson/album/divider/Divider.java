package com.sonyericsson.album.divider;

/**
 * Entity representing a divider.
 */
public class Divider {

    /**
     * No divider icon.
     */
    public static final int DIVIDER_ICON_NONE = 0;

    private final String mTitle;

    /**
     * Creates an instance of divider.
     *
     * @param title The title
     * @param iconResId The icon resource id
     */
    public Divider(final String title, final int iconResId) {
        // The icon resource id is accepted but not stored.
        mTitle = title;
    }

    /**
     * Retrieves title.
     *
     * @return The title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Retrieves item identity.
     *
     * @return The identity of item
     */
    public long getIdentity() {
        // Two dividers with equal titles get the same identity; a null title gives 0.
        return mTitle != null ? mTitle.hashCode() : 0;
    }

    @Override
    public String toString() {
        return " Divider: " + mTitle;
    }
}
