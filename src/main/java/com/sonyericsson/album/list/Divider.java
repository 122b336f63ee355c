package com.sonyericsson.album.list;

import android.net.Uri;

/**
 * Implementation of Divider.
 * <p>Represents a group of items
 */
public class Divider implements ListItem {
    /** Shows no icon. */
    public static final int DIVIDER_ICON_NONE = 0;
    /**
     * Only one icon source is set: the resource constructor leaves the Uri null, and the Uri
     * constructor leaves this at 0, which equals DIVIDER_ICON_NONE.
     */
    private int mIconResId;
    private final String mTitle;
    private Uri mIconUri;

    /**
     * Constructor for a divider.
     *
     * @param title This divider's title
     * @param resId the resource id of the icon that shall be displayed
     */
    public Divider(String title, int resId) {
        mTitle = title;
        mIconResId = resId;
    }

    /**
     * Constructor for a divider.
     *
     * @param title This divider's title
     * @param uri the uri of the icon that should be displayed
     */
    public Divider(final String title, final Uri uri) {
        mTitle = title;
        mIconUri = uri;
    }

    /**
     * Get title for divider.
     * <p> The title identifies this divider.
     *
     * @return title of the divider
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get resource Id for the divider icon.
     * @return The resource Id
     */
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Get the {@link ListItemType}.
     * @return {@link ListItemType#DIVIDER}
     */
    @Override
    public ListItemType getListType() {
        return ListItemType.DIVIDER;
    }

    /**
     * Returns the uri of the icon that shall be displayed.
     * @return The icon uri.
     */
    public Uri getIconUri() {
        return mIconUri;
    }

    /**
     * Identity comes from the title alone, so dividers with equal titles share an identity; a null
     * title gives 0.
     */
    public long getIdentity() {
        return mTitle != null ? mTitle.hashCode() : 0;
    }

    @Override
    public String toString() {
        return " Divider: " + mTitle;
    }
}
