package com.sonyericsson.album.selection;

/**
 * Listener interface to receive info about the current selection.
 */
public interface SelectionListener {

    /**
     * Called when selected items have been changed.
     */
    void onSelectionChange();
}
