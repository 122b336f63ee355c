package com.sonyericsson.album.common.dialog;

import android.view.View;

/**
 * The item model for Generic sheet dialog.
 */
public class ListBottomSheetItem {
    /**
     * Exactly one text source is used: a string resource, or a plain message that overrides it.
     */
    private final int mIconResId;
    private final int mStringId;
    private final String mMessage;
    private View.OnClickListener mOnClickListener;

    /**
     * Constructor for list item with resource string.
     *
     * @param iconResId Id of icon resource
     * @param stringId Id of string resource
     */
    public ListBottomSheetItem(int iconResId, int stringId) {
        mIconResId = iconResId;
        mStringId = stringId;
        mMessage = null;
    }

    /**
     * Constructor for list item with plain text.
     *
     * @param iconResId Id of icon resource
     * @param message message to show
     */
    public ListBottomSheetItem(int iconResId, String message) {
        mIconResId = iconResId;
        mMessage = message;
        // -1 marks the absence of a string resource, so items built this way need a non-null
        // message to show text.
        mStringId = -1;
    }

    /**
     * Set on click listener to list item.
     *
     * @param onClickListener listener
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Optional; with no listener a click only dismisses the sheet.
        mOnClickListener = onClickListener;
    }

    /**
     * Get icon resource id of list item.
     *
     * @return icon id
     */
    int getIconResId() {
        return mIconResId;
    }

    /**
     * Get string resource id of list item.
     *
     * @return string id
     */
    int getStringId() {
        return mStringId;
    }

    /**
     * Get plain text message.
     *
     * @return message string.
     */
    String getMessage() {
        return mMessage;
    }

    /**
     * Get list item click listener.
     *
     * @return listener
     */
    View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}
