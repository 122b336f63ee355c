package com.sonyericsson.album.drawer;

import android.view.View;

/**
 * Interface that is used for drawer items with <code>OnMenuButtonClickListener</code>.
 *
 */
public interface OnMenuButtonClickListener {

    /**
     * Called when the menu button of an item was clicked.
     *
     * @param view The view of the clicked menu button.
     * @param item The relating draweritem.
     */
    void onMenuButtonClick(View view, DrawerItem item);
}
