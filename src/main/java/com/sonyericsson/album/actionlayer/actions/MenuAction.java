/*
 * Gives the action layer its menu button. Each update rebuilds a popup from the options menu
 * resource and lets the menu handler fill a shared id-to-visibility map for the current album
 * item. The dynamic cast entry is then forced hidden, and the button is shown only if some item is
 * still visible. Clicking shows the popup from the latest update, and item clicks go to the action
 * listener fetched during that update.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.view.MenuHandler;

public class MenuAction extends AbstractImageButtonAction {

    private final MenuHandler mMenuHandler;

    private final SparseBooleanArray mMenuItemArray = new SparseBooleanArray();

    private final Context mContext;

    /**
     * Replaced on every update(); onClick relies on update() having run first so this is not null.
     */
    private PopupMenu mPopupMenu;

    public MenuAction(Context context, MenuHandler menuHandler) {
        super(R.id.action_layer_action_menu);
        mContext = context;
        mMenuHandler = menuHandler;
    }

    @Override
    public void update() {
        super.update();

        final ActionListener listener = getActionListener();

        // A fresh popup is built each time so it is anchored to the current button and reflects
        // the current album item.
        mPopupMenu = new PopupMenu(mContext, getButton());
        mPopupMenu.inflate(R.menu.options_menu);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Uses the listener captured when this popup was built, not one fetched at click
                // time.
                listener.onActionMenuItemClicked(item);
                return true;
            }
        });
        Menu menu = mPopupMenu.getMenu();
        prepareMenu(menu);
        // Runs after prepareMenu so the check sees the final visibility of each item.
        setButtonVisible(menu.hasVisibleItems());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        mPopupMenu.show();
    }

    private void prepareMenu(Menu menu) {
        AlbumItem item = getAlbumItem();
        mMenuHandler.doPrepare(mContext, mMenuItemArray, menu, item);

        // Remove menu item for casting
        mMenuItemArray.put(R.id.album_playon_menu_item_cast_dynamic, false);

        // Hide menu item if not supported by current config
        int menuItemCount = mMenuItemArray.size();
        for (int i = 0; i < menuItemCount; i++) {
            int menuItemId = mMenuItemArray.keyAt(i);
            MenuItem menuItem = menu.findItem(menuItemId);
            // Ids in the map that the inflated menu does not contain give null and are skipped.
            if (menuItem != null) {
                menuItem.setVisible(mMenuItemArray.valueAt(i));
            }
        }
    }
}
