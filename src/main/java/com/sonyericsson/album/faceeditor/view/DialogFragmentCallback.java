package com.sonyericsson.album.faceeditor.view;

/**
 * Told how the user answered a face editor dialog.
 */
public interface DialogFragmentCallback {

    /**
     * The positive button was pressed.
     */
    void onPositiveClick();

    /**
     * The negative button was pressed.
     */
    void onNegativeClick();

    /**
     * The dialog was cancelled (back key or touch outside).
     */
    void onCancel();
}
