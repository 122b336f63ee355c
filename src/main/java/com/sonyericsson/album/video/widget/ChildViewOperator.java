package com.sonyericsson.album.video.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for controller to interact with it's child view.
 */
public interface ChildViewOperator {

    /**
     * Gets the adapter item count.
     *
     * @return The adapter item count.
     */
    int getItemCount();

    /**
     * @see ViewGroup.addViewInLayout
     */
    boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout);

    /**
     * @see ViewGroup.removeViewInLayout
     */
    void removeViewInLayout(View child);

    /**
     * @see ViewGroup.removeAllViewsInLayout
     */
    void removeAllViewsInLayout();

    /**
     * @see ViewGroup.indexOfChild
     */
    int indexOfChild(View view);

    /**
     * @see ViewGroup.getChildAt
     */
    View getChildViewAt(int index);

    /**
     * @see ViewGroup.getChildCount
     */
    int getChildViewCount();

    /**
     * @see View.getWidth
     */
    int getWidth();

    /**
     * @see View.getHeight
     */
    int getHeight();

    /**
     * @see View.requestLayout
     */
    void requestLayout();

    /**
     * @see View.invalidate
     */
    void invalidate();

    /**
     * @see View.post
     */
    boolean post(Runnable action);

    /**
     * @see View.getX
     */
    float getX();

    /**
     * @see View.isClickable
     */
    boolean isClickable();

    /**
     * Adapter Interface methods
     */

    /**
     * @see Adapter.getView
     */
    View getView(int position, View convertView);

    /**
     * Callback when item is clicked.
     *
     * @param v The view that is clicked.
     * @param position The index of view in adapter.
     * @param id The row ID of the item that was clicked.
     */
    void onItemClick(View v, int position, long id);

    /**
     * Callback when item is selected.
     *
     * @param v The view that is selected.
     * @param position The index of view in adapter.
     * @param id The row ID of the item that was selected.
     */
    void onItemSelected(View v, int position, long id);

    /**
     * Gets the view's row ID
     *
     * @param position Position of the view that want to know it's row ID.
     * @return The row ID of the item that was selected.
     */
    long getItemId(int position);
}
