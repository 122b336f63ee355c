package com.sonyericsson.album.scenic.component.scroll;

/**
 * Contract for listeners that wishes to be informed about aspect ratio changes of UiItem.
 */
public interface AspectRatioChangedListener {

    /**
     * Called when an aspect ratio of an UiItem has been changed.
     *
     * @param modifiedItem source of change event
     */
    void onAspectRatioChanged(UiItem modifiedItem);
}
