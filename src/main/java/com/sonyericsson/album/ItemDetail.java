package com.sonyericsson.album;

import android.content.Context;

/**
 * A general detail consisting of a text resource, a message and an optional icon.
 */
class ItemDetail {
    /**
     * Marks "no icon" for hasIcon, so -1 must never be passed as a real icon id.
     */
    private static final int INVALID_ICON_RES_ID = -1;
    private final int mTextResId;
    private final String mMessage;
    private final int mIconResId;
    private final String mIconContentDescription;

    /** Creates an ItemDetail
     * @param resId a resource Id giving information about the message.
     * @param message a String message
     */
    ItemDetail(int resId, String message) {
        // Without an icon the content description is null.
        this(resId, message, INVALID_ICON_RES_ID, null);
    }

    /** Creates an ItemDetail
     * @param resId a resource Id giving information about the message.
     * @param message a String message
     * @param iconResId a resource Id giving information about the icon resource.
     * @param iconContentDescription a String about the icon.
     */
    ItemDetail(int resId, String message, int iconResId, String iconContentDescription) {
        mTextResId = resId;
        mMessage = message;
        mIconResId = iconResId;
        mIconContentDescription = iconContentDescription;
    }

    /** Gives the detailed resource Id and message
     * @param context the context to get resource id.
     * @return A String combining the message resource string and a String message.
     */
    String getDetail(Context context) {
        // Example: text "Size" and message "2 MB" give "Size: 2 MB". A null message shows as
        // "null".
        return context.getResources().getText(mTextResId) + ": " + mMessage;
    }

    /** Gives the integer resource Id
     * @return the message resource id.
     */
    int getTextResId() {
        return mTextResId;
    }

    /** Gives the icon Id
     * @return the icon resource id.
     */
    int getIconResId() {
        return mIconResId;
    }

    /** Whether the icon shall be displayed
     * @return true if an icon resource is defined.
     */
    boolean hasIcon() {
        return mIconResId != INVALID_ICON_RES_ID;
    }

    /** Gives the icon content description for accessibility
     * @return an icon content description
     */
    String getIconContentDescription() {
        return mIconContentDescription;
    }
}
