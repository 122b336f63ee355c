package com.sonyericsson.album.common.widget;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.view.menu.MenuPresenter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The {@link IconEnabledPopupMenu} class represents a dropdown menu that appears anchored to a
 * {@link View}, with icons shown for its items.
 */
public class IconEnabledPopupMenu {
    /**
     * Provides an interface for listening for <i>click</i> interactions on
     * menu items inside this {@link IconEnabledPopupMenu}.
     */
    public interface OnMenuItemClickListener {

        /**
         * Used to indicate that the specified item was clicked.
         *
         * Return <tt>true</tt> when handled.
         */
        boolean onMenuItemClick(MenuItem item);

    }

    /**
     * Used to notify when an {@link IconEnabledPopupMenu} is dismissed.
     */
    public interface OnDismissListener {

        /**
         * Called on the {@link OnDismissListener} when the menu is dismissed.
         *
         * @param menu The {@link IconEnabledPopupMenu}.
         */
        void onDismiss(IconEnabledPopupMenu menu);

    }

    private final Context mContext;

    private final MenuBuilder mMenu;
    private final MenuPopupHelper mPopup;
    private final View mAnchor;

    private OnMenuItemClickListener mMenuItemClickListener;
    private OnDismissListener mDismissListener;

    /**
     * Constructs IconEnabledPopupMenu.
     *
     * @param context the context where the IconEnabledPopupMenu is running in
     * @param anchor the PopupMenu's opened anchor's View reference
     */
    public IconEnabledPopupMenu(Context context, View anchor) {
        mContext = context;
        mAnchor = anchor;

        mMenu = new MenuBuilder(context);
        // Instance field initializers run before the constructor body, so both callback fields
        // declared below are already set at this point.
        mMenu.setCallback(mMenuBuilderCallback);

        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setPresenterCallback(mMenuPresenterCallback);
        // Makes the helper draw item icons, which is the point of this class over a plain popup
        // menu.
        mPopup.setForceShowIcon(true);
    }

    /**
     * Items added through this menu are the ones show() displays, since it is the same builder
     * passed to mPopup.
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * This method enable the PopupMenu to inflates menu resource.
     *
     * @param menuRes XML resource to inflate
     */
    public void inflate(@MenuRes int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    /**
     * This method makes the menu pop up will be shown.
     */
    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    /**
     * Sets the listener that is called when a menu item is clicked.
     *
     * @param listener the specialized {@link OnMenuItemClickListener}
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    /**
     * This method is used to define the {@link OnDismissListener},
     * which will be called when the menu is dismissed.
     *
     * @param listener the specialized {@link OnDismissListener}
     */
    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    private MenuInflater getMenuInflater() {
        // A new inflater is created on every call; nothing is cached.
        return new MenuInflater(mContext);
    }

    private final MenuBuilder.Callback mMenuBuilderCallback = new MenuBuilder.Callback() {
        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            // Without a listener, every selection is reported as not handled.
            return mMenuItemClickListener != null
                    ? mMenuItemClickListener.onMenuItemClick(item)
                    : false;
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu) {
        }

    };

    private final MenuPresenter.Callback mMenuPresenterCallback = new MenuPresenter.Callback() {

        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
            // Called on every close report, whatever allMenusAreClosing says, so the listener may
            // see more than one dismissal.
            if (mDismissListener != null) {
                mDismissListener.onDismiss(IconEnabledPopupMenu.this);
            }
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder subMenu) {
            boolean handled = true;
            // A null submenu is reported as not handled. A submenu with no visible items counts as
            // handled even though nothing is shown.
            if (subMenu == null) {
                handled = false;
            } else if (subMenu.hasVisibleItems()) {
                // This helper anchors to the same view, but it gets neither callback nor forced
                // icons, unlike mPopup.
                new MenuPopupHelper(mContext, subMenu, mAnchor).show();
            }

            return handled;
        }

    };

}
