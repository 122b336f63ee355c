/*
 * Builds the extension entries for the drawer footer: load asks ExtensionHelper for the extension
 * items, marks each one visible or hidden from its shared-preference flag, gives it a context menu
 * and stores the result in mFooterItems. isPrefsKeyObserved then checks a changed preference key
 * against the component keys of the items stored by the most recent load.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator of extension items
 * @see ItemGenerator
 */
public class ExtensionGenerator extends ItemGenerator {

    private ExtensionGenerator(Context context) {
        super(context);
    }

    /**
     * Create a new {@link ExtensionGenerator}
     *
     * @param context - context
     * @return {@link ExtensionGenerator} object
     */
    public static Generatable create(Context context) {
        return new ExtensionGenerator(context);
    }

    @Override
    public boolean load() {
        boolean hasItems = false;
        long t1 = Logger.getUptimeMillis();
        // Starts empty so that a load finding no extensions still overwrites mFooterItems with an
        // empty array.
        DrawerItem[] drawer = new DrawerItem[0];
        DrawerItem[] extensions = ExtensionHelper.getExtensions(mContext);
        // hasItems becomes true whenever at least one extension exists, even if the preferences
        // hide every one of them.
        if (extensions.length > 0) {
            hasItems = true;
            List<DrawerItem> drawerExtensions = new ArrayList<DrawerItem>();
            for (DrawerItem item : extensions) {
                setByPrefsStateForItem(item);
                item.setHasContextMenu(true);
                drawerExtensions.add(item);
            }
            drawer = drawerExtensions.toArray(new DrawerItem[drawerExtensions.size()]);
        }
        Logger.d(LogCat.DRAWER, "Created extension drawer items", t1);
        mFooterItems = drawer;
        return hasItems;
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        for (DrawerItem observableItem : mFooterItems) {
            // The key has the same package.class form that setEnabledByPrefs writes, so hiding an
            // extension from the popup menu changes a key that matches here; an item without a
            // component yields an empty key.
            if (ExtensionHelper.getComponentKey(observableItem).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void setByPrefsStateForItem(DrawerItem item) {
        boolean isVisible = ExtensionHelper.isEnabledByPrefs(mContext, item);
        item.setVisible(isVisible);
    }
}
