package com.sonyericsson.album.list;

import android.net.Uri;

/**
 * Information about divider
 */
public class DividerInfo extends AlbumListItem {
    /**
     * Used as default value where no divider icon exists
     */
    public static final int DIVIDER_ICON_NONE = 0;

    private final String mTitle;
    private int mIconResId;
    private Uri mIconUri;

    /**
     * Creates divider info.
     * @param title Divider title (Label)
     * @param iconResId Resource id for divider icon
     */
    public DividerInfo(String title, int iconResId) {
        // Each constructor sets only one icon source; the other keeps its field default (resource
        // id 0, which equals DIVIDER_ICON_NONE, or a null Uri).
        super(1);
        mTitle = title;
        mIconResId = iconResId;
    }

    /**
     * Creates divider info.
     * @param title Divider title (Label)
     * @param iconUri URI for divider icon
     */
    public DividerInfo(String title, Uri iconUri) {
        super(1);
        mTitle = title;
        // mIconResId stays 0 here, so getIconResId() reports DIVIDER_ICON_NONE for URI-based
        // dividers.
        mIconUri = iconUri;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the icon res id, {@link #DIVIDER_ICON_NONE} if not icon exists.
     */
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * @return the icon uri, null if no icon uri was given.
     */
    public Uri getIconUri() {
        return mIconUri;
    }

    @Override
    public String toString() {
        return " Divider: " + mTitle;
    }
}
