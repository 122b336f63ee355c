package com.sonyericsson.album.actionlayer;

import com.sonyericsson.album.list.AlbumItem;

/**
 * A public interface for ActionLayer.
 */
public interface ActionLayer extends MultipleSelectionController {
    /**
     * Show the UI and related components if not already visible.
     */
    void show();

    /**
     * Hide the UI if not already hidden.
     */
    void hide();

    /**
     * Set an {@link ActionListener} on this fragment. The listener should handle all incoming
     * menu item and action type events.
     * @param actionListener The ActionListener which will receive the events
     */
    void setActionListener(ActionListener actionListener);

    /**
     * Set the KeyguardHelper.
     * @param keyguardHelper the keyguardHelper.
     */
    void setKeyguardHelper(KeyguardHelper keyguardHelper);

    /**
     * @return the type of the ActionLayer.
     */
    ActionLayerType getType();

    /**
     * @return true if the action layer currently shown to the user.
     */
    boolean isShowing();

    /**
     * @return true if the action layer has been added to its activity.
     */
    boolean isAdded();

    /**
     * Sets an new item that the action layer that the listener applies actions on.
     * @param item The new item.
     */
    void setAlbumItem(AlbumItem item);

    /**
     * Consume the back press state if available.
     * @return true if the back press was consumed by one of the action items.
     */
    boolean handleBackPressed();

    /**
     * Request the fragment to get the focus.
     */
    void requestFocus();

    /**
     * @return the width of the action layer. -1 if unknown at this moment.
     */
    int getWidth();

    /**
     * @return the height of the action layer. -1 if unknown at this moment.
     */
    int getHeight();

    /**
     * The action layer must be refreshed.
     */
    void invalidate();

    /**
     * Called on orientation change, to be able to time different animations.
     */
    void onOrientationChange();

    /**
     * Redraws the action items with the current item's rating.
     */
    void redraw();
}
