/*
 * A scroll element for grid items in the list view. Its only change from the base is that each
 * init supplies a list-view container before the inherited initialisation runs.
 */
package com.sonyericsson.album.listview;

import android.content.Context;

import com.sonyericsson.album.scenic.component.scroll.Animator;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.GridItem;

/**
 * The base class for the list view element.
 */
public class ListViewUiBase extends ScrollUiBase<GridItem> {

    private ListViewContainerUiBase mContainer;

    public ListViewUiBase(Context context) {
        super(context);
    }

    @Override
    public void init(DefaultStuff defaultStuff, Layout layout, Animator animator, boolean isLandscape) {
        // A fresh container is created on every init and injected before super.init. This way, the
        // scroll base already holds this container when its own setup runs.
        mContainer = new ListViewContainerUiBase(mContext);
        injectScrollContainerUiBase(mContainer);
        super.init(defaultStuff, layout, animator, isLandscape);
    }
}
