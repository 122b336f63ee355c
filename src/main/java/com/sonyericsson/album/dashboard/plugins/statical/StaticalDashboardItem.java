package com.sonyericsson.album.dashboard.plugins.statical;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Parent class for statical Dashboard items.
 */
public abstract class StaticalDashboardItem extends AbstractDashboardItem {

    /**
     * Constructor for this class.
     * @param title The title of this Dashboard item.
     * @param childName The sub class name for the specific Dashboard item.
     */
    public StaticalDashboardItem(String title, String childName) {
        // The subclass name goes where extension items pass a flattened component name.
        super(title, 4, childName);

        setHasSubFolders(false);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools pools, Context context) {
        // No adapter is built; subclasses act through performClickedAction.
        return null;
    }

    /**
     * Creates and new StaticalDashboardItem
     * @param title The title of this Dashboard item.
     * @param subClassName The sub class name for the specific Dashboard item.
     * @return A new AbstractDashboardItem.
     */
    public static AbstractDashboardItem create(String title, String subClassName) {
        // subClassName must be a fully qualified class with a public constructor taking one
        // String, as GlobeDashboardItem and MapsDashboardItem have. Every reflection failure is
        // logged and turned into null.
        try {
            Class<?> itemClass = Class.forName(subClassName);
            // The class must extend AbstractDashboardItem. Otherwise the cast fails at return with
            // a ClassCastException, which is not caught below.
            Constructor<AbstractDashboardItem> constructor = (Constructor<AbstractDashboardItem>) itemClass.getConstructor(String.class);
            return constructor.newInstance(title);
        } catch (ClassNotFoundException e) {
            Log.e("Album", "Could not find class " + subClassName, e);
        } catch (InstantiationException e) {
            Log.e("Album", "Could not instantiate class " + subClassName, e);
        } catch (IllegalAccessException e) {
            Log.e("Album", "Could not access class " + subClassName, e);
        } catch (NoSuchMethodException e) {
            Log.e("Album", "Could not find constructor matching parameter in class " + subClassName, e);
        } catch (InvocationTargetException e) {
            Log.e("Album", "Could not invoke constructor in class " + subClassName, e);
        }
        return null;
    }

}
