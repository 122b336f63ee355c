package com.sonyericsson.album.common.widget.horizontallist;

import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for operating child views.
 *
 */
interface ChildViewOperator {

    /**
     * Adds view to parent view.
     *
     * @param child The child {@link View}.
     * @param index Child view index.
     * @param lp Layout parameters. Can be null.
     * @param preventRequestLayout If true, won't call requestLayout(), otherwise calls requestLayout().
     * @return True, if view added into parent view. Otherwise returns false.
     */
    boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams lp, boolean preventRequestLayout);

    /**
     * Gets item count.
     *
     * @return Item count.
     */
    int getItemCount();

    /**
     * Gets view for position.
     *
     * @param position Position to return.
     * @param convertView The old view to reuse, if possible. May be null.
     *
     * @return {@link View} corresponding to the data at the specified position.
     */
    View getView(int position, View convertView);

    /**
     * Gets child view at specific index.
     *
     * @param index Index starting from zero.
     * @return Child view or null, if does not exist.
     */
    View getChildViewAt(int index);

    /**
     * Returns child view index.
     *
     * @param view Child view.
     * @return Child view index.
     */
    int indexOfChild(View view);

    /**
     * Gets child view count.
     *
     * @return Child view count.
     */
    int getChildViewCount();

    /**
     * Returns my width.
     *
     * @return My width.
     */
    int getWidth();

    /**
     * Gets my x point in its window.
     *
     * @return My x point in its window.
     */
    float getX();

    /**
     * Returns my height.
     *
     * @return My height.
     */
    int getHeight();

    /**
     * Removes view in layout.
     *
     * @param view The view to remove.
     */
    void removeViewInLayout(View view);

    /**
     * Removes all views in layout.
     */
    void removeAllViewsInLayout();

    /**
     * Requests new layout.
     */
    void requestLayout();

    /**
     * Runs the specified Runnable on the main message queue.
     *
     * @param runnable Runnable.
     * @return True, if successful. Otherwise false.
     */
    boolean post(Runnable runnable);

    /**
     * Invalidates drawing.
     */
    void invalidate();

    /**
     * Get item id.
     *
     * @param position Item position.
     * @return Item id.
     */
    long getItemId(int position);

    /**
     * Is view clickable.
     *
     * @return True, if clickable. Otherwise false.
     */
    boolean isClickable();

    /**
     * Callback for item instance changed.
     *
     * @param view Focused view.
     * @param position Adapter position.
     * @param id Item id.
     */
    void onItemSelected(View view, int position, long id);

    /**
     * Callback for item click.
     *
     * @param view Clicked view.
     * @param position Adapter position.
     * @param id Item id.
     */
    void onItemClick(View view, int position, long id);

    /**
     * Callback for item long click.
     *
     * @param view Clicked view.
     * @param position Adapter position.
     * @param id Item id.
     */
    void onItemLongClick(View view, int position, long id);

}
