package com.sonyericsson.album.faceeditor.view;

/**
 * Told how the user handles the rectangle of a face being added by hand.
 */
public interface AddFaceListener {

    /**
     * The user touched outside the rectangle, giving up the new face.
     */
    void onAddFaceCancel();

    /**
     * The user started to drag the rectangle.
     */
    void onAddFaceMoveStart();

    /**
     * The user released the rectangle.
     */
    void onAddFaceMoveEnd();
}
