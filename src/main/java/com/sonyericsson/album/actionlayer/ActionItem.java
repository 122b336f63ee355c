package com.sonyericsson.album.actionlayer;

import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.album.list.AlbumItem;

/**
 * A class for handling actions.
 */
public interface ActionItem {

    /**
     * Called when the {@link AbstractActionLayerFragment} is created.
     *
     * @param inflater to inflate the view.
     * @param parentView the {@link AbstractActionLayerFragment} view that is the parent to the widget
     *            where the actionItem is placed.
     *            All view lookup operations to parent view should be in this method or
     *            its called methods.
     */
    void onCreate(LayoutInflater inflater, View parentView);

    /**
     * Called only for items already created through onCreate.
     */
    void onResume();

    /**
     * May be followed by a new onCreate on the same instance when the action layer view is set up
     * again.
     */
    void onDestroy();

    void onStop();

    /**
     * @return true if the back press was consumed by the item, in which case the default
     *         onBackPressed won't be triggered.
     */
    boolean onBackPressed();

    /**
     * Called when the {@link AlbumItem} has changed and refresh is needed if available.
     *
     * @param albumItem the new item.
     */
    void setAlbumItem(AlbumItem albumItem);

    /**
     * Should be called after {@link #onCreate(LayoutInflater, View)} when the {@link ActionListener}
     * is changed.
     *
     * @param actionListener the actionListener
     */
    void setActionListener(ActionListener actionListener);

    /**
     * Should be called after {@link #onCreate(LayoutInflater, View)} when the {@link KeyguardHelper}
     * is changed.
     *
     * @param keyguardHelper the keyguardHelper
     */
    void setKeyguardHelper(KeyguardHelper keyguardHelper);

    /**
     * Called to refresh the item while the layer is added and visible.
     */
    void update();

    /**
     * Called on orientation change, to be able to time different animations.
     */
    void onOrientationChange();

    /**
     * Sets updated rating to current item after editing.
     */
    void setRatingAndRedraw();
}
