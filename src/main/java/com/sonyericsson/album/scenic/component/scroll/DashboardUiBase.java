/*
 * Scrollable dashboard view that hands most of its work to a DashboardContainerUiBase built from
 * the dashboard layout. init must run before any other call, since it creates that container. Long
 * presses and scrolls go to the container, and markItem and reposition are passed on to it too.
 */
package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;

import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.ui.DashboardUiItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.layout.DashboardLayout;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

public class DashboardUiBase extends ScrollUiBase<DashboardUiItem> {

    private DashboardLayout mDashboardLayout;
    private DashboardContainerUiBase mDashboardContainerUiBase;

    public DashboardUiBase(Context context) {
        super(context);
    }

    /**
     * The layout must be a DashboardLayout or the cast throws. The container is created and
     * injected before the superclass init runs.
     */
    public void init(DefaultStuff defaultStuff, Layout layout,
            Animator animator) {

        mDashboardLayout = (DashboardLayout)layout;
        mDashboardContainerUiBase = new DashboardContainerUiBase(mContext, mDashboardLayout);
        injectScrollContainerUiBase(mDashboardContainerUiBase);

        // Dashboard tiles carry no dates, so the scrollbar shows no date info.
        super.init(defaultStuff, layout, animator, false);
    }

    @Override
    public void onLongPress(UiTouchEvent te) {
        // The container handles the long press before the base class does.
        mDashboardContainerUiBase.onLongPress(te);
        super.onLongPress(te);
    }

    @Override
    public void onScroll(UiTouchEvent te, float x, float y) {
        // A scroll reaches the touched item only when it is a UiItem with a touch receiver. The
        // container always gets it, and the superclass onScroll is never called.
        UiBase hitUi = te.getHitUi();
        if (hitUi instanceof UiItem) {
            UiItem item = (UiItem)hitUi;
            if (item.mTouchReceiver != null) {
                item.mTouchReceiver.handleScroll(te, x, y);
            }
        }

        mDashboardContainerUiBase.onScroll(te, x, y);
    }

    /**
     * Marks the item at the given index in the dashboard container.
     *
     * @param index The index to mark.
     */
    public void markItem(int index) {
        mDashboardContainerUiBase.markItem(index);
    }

    public void reposition() {
        // Moves the container's scroll node back to the first index.
        mDashboardContainerUiBase.moveScrollNodeToFirstIndex();
    }
}
