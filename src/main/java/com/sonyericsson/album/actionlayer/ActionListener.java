package com.sonyericsson.album.actionlayer;

import android.view.MenuItem;

import com.sonyericsson.album.actionlayer.actions.ActionType;

/**
 * Interface listener for action events. An implementing class should handle all incoming
 * {@link MenuItem} and {@link ActionType} events.
 */
public interface ActionListener {
    /**
     * Called when an action item shown as an actionbar MenuItem is clicked.
     *
     * @param menuItem the MenuItem that has been clicked
     */
    void onActionMenuItemClicked(MenuItem menuItem);

    /**
     * Called when an action item has been clicked.
     *
     * @param actionType the {@link ActionType} that has been clicked, this should indicate which action item
     * that was clicked.
     */
    void onAction(ActionType actionType);

    /**
     * Called when an action item has been clicked.
     *
     * @param actionType the {@link ActionType} that has been clicked, this should indicate which action item
     * that was clicked.
     * @param data clicked action data.
     */
    void onAction(ActionType actionType, Object data);
}
