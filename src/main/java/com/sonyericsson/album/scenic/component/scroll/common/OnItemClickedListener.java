package com.sonyericsson.album.scenic.component.scroll.common;

/**
 * Callback class for receiving information about clicks and long presses.
 */
public interface OnItemClickedListener {
    /**
     * Callback method that gets called when an item have been pressed.
     *
     * @param position The index of the pressed item.
     */
    public void onItemClicked(int position);

    /**
     * Callback method that gets called when an item have been long pressed.
     *
     * @param position The index of the pressed item.
     */
    public void onItemLongPressed(int position);
}
