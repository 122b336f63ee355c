/*
 * Builds the list of online plugins for the drawer from two content provider queries and then
 * orders it. getPluginsFromSocial reads id and name rows from the social engine album URI, drops
 * the hidden ids and creates an OnlinePlugin with a medium icon URI for each remaining row.
 * getPlugins then reads the Plugins provider and copies each row's user id onto the item whose
 * plugin id equals that row's online_id. sortPlugins finally moves ids that contain the keywords
 * in sStaticPluginOrder to the front, in keyword order, and getSortedPlugins, the only public
 * entry, runs these steps in that sequence.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.util.FlickrAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * OnlinePluginHelper.
 */
public final class OnlinePluginHelper {

    /**
     * Social pluginId Projection.
     */
    private static final String[] SOCIAL_PROJECTION = new String[] {
            "_id",
            "name"
    };

    /**
     * Plugin Projection.
     */
    private static final String[] PLUGIN_PROJECTION = new String[] {
            "_id",
            "online_id",
            "user_id"
    };

    /**
     * {@code Facebook}, {@code Picasa}, {@code Flickr} must be first. This list is used to
     * show them first in the DrawerMenu, if they are available.
     */
    private static List<String> sStaticPluginOrder = Arrays.asList("facebook", "picasa", "flickr");


    private OnlinePluginHelper() {
    }

    /**
     * Sort the plugins.
     * @param context The context.
     * @return Return the sorted plugins.
     */
    public static List<OnlineItem> getSortedPlugins(final Context context) {
        // The list built by getPluginsFromSocial is an ArrayList, so sortPlugins can remove items
        // through its iterator and reorder it in place.
        List<OnlineItem> listOfAvailablePlugins = OnlinePluginHelper.getPlugins(context);
        sortPlugins(listOfAvailablePlugins);
        return listOfAvailablePlugins;
    }

    /**
     * Get the plugins.
     * @param context The context.
     * @return The list of plugins.
     */
    private static List<OnlineItem> getPlugins(final Context context) {
        // The social engine list is built first, and Plugins rows whose online_id matches no item
        // in it are ignored.
        List<OnlineItem> pluginList = getPluginsFromSocial(context);

        Cursor cursor = context.getContentResolver().query(
                Plugins.URI,
                PLUGIN_PROJECTION,
                null,
                null,
                null);
        // When the query returns no cursor, the items keep a null user id.
        if (cursor != null) {
            try {
                final int onlineIdCol = cursor.getColumnIndexOrThrow("online_id");
                final int userIdCol = cursor.getColumnIndexOrThrow("user_id");

                while (cursor.moveToNext()) {
                    String onlinePluginNameId = cursor.getString(onlineIdCol);
                    // Matching uses equals on the plugin id and takes the first hit, so with
                    // duplicate ids only the first item receives the user id.
                    OnlineItem onlineItem = OnlinePluginHelper.getItemWithNameFromList(pluginList, onlinePluginNameId);
                    if (onlineItem != null) {
                        onlineItem.setPluginId(onlinePluginNameId);
                        onlineItem.setUserId(cursor.getString(userIdCol));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return pluginList;
    }

    /**
     * Get the plugins from the social engine.
     * @param context The context.
     * @return The list of plugins.
     */
    private static List<OnlineItem> getPluginsFromSocial(final Context context) {
        // Always returns a list, which is empty when the query yields no cursor or no rows.
        List<OnlineItem> plugins = new ArrayList<OnlineItem>(0);
        Uri albumUri = SocialEngineUriBuilder.getAlbumUri();
        Cursor pluginCursor = context.getContentResolver().query(
                albumUri,
                SOCIAL_PROJECTION,
                null,
                null,
                null);
        if (pluginCursor != null) {
            try {
                final int idIdx = pluginCursor.getColumnIndexOrThrow("_id");
                final int nameIdx = pluginCursor.getColumnIndexOrThrow("name");

                while (pluginCursor.moveToNext()) {
                    String id = pluginCursor.getString(idIdx);

                    //The support for Flickr should not be visible if plugin is not available.
                    boolean isFlickrAndPluginUnavailable = "com.sonyericsson.album.online.plugins.flickr".equals(id) && !FlickrAvailability.isAvailable(context);
                    // The id compared here is dropped unconditionally, whereas the id tested on
                    // the line above is dropped only when FlickrAvailability.isAvailable returns
                    // false.
                    boolean isFlickrPlugin = "com.velnenor.socialengine.plugins.flickr".equals(id);
                    boolean shouldAddPlugin = !isFlickrPlugin && !isFlickrAndPluginUnavailable;

                    //The support for "PlayMemories Online" should not be visible.
                    boolean isPlayMemories = "com.velnenor.socialengine.plugins.playmemories".equals(id);

                    if (shouldAddPlugin && !isPlayMemories) {
                        String name = pluginCursor.getString(nameIdx);
                        OnlineItem item = new OnlinePlugin(name, id);
                        // The album URI gets the plugin id appended as a path segment and a size
                        // query parameter, giving for example
                        // albumUri/<id>?plugin_icon_dimen_key=plugin_icon_dimen_medium.
                        item.setIconUri(SocialEngineUriBuilder.getAlbumUri()
                                .buildUpon().appendPath(id)
                                .appendQueryParameter(
                                        "plugin_icon_dimen_key",
                                        "plugin_icon_dimen_medium")
                                .build()
                                .toString());
                        plugins.add(item);
                    }
                }
            } finally {
                pluginCursor.close();
            }
        }
        return plugins;
    }

    /**
     * Linear search that returns null when no item matches. Each item checked must have a non-null
     * plugin id, because equals is called on it.
     */
    private static OnlineItem getItemWithNameFromList(final List<OnlineItem> list, final String nameId) {
        OnlineItem item = null;
        for (OnlineItem onlineItem : list) {
            if (onlineItem.getPluginId().equals(nameId)) {
                item = onlineItem;
                break;
            }
        }
        return item;
    }

    /**
     * Sort the list so that plugins in {@code sStaticPluginOrder} are always first.
     * @param list The list to sort.
     */
    private static void sortPlugins(final List<OnlineItem> list) {
        if (!list.isEmpty()) {
            List<OnlineItem> tmpList = new ArrayList<OnlineItem>();
            // Each keyword in turn pulls out, in their current order, all remaining items whose id
            // contains it as a substring, and the leftovers are appended unchanged. For ids
            // [x.picasa, y.other, z.facebook] the result is [z.facebook, x.picasa, y.other], and
            // an id holding two keywords goes with the earlier one.
            for (int i = 0; i < sStaticPluginOrder.size(); i++) {
                String searchString = sStaticPluginOrder.get(i);
                Iterator<OnlineItem> itemIterator = list.iterator();

                while (itemIterator.hasNext()) {
                    OnlineItem item = itemIterator.next();

                    if (item.getPluginId().contains(searchString)) {
                        tmpList.add(item);
                        itemIterator.remove();
                    }
                }
            }
            for (OnlineItem item : list) {
                tmpList.add(item);
            }
            // The caller's list object is refilled rather than replaced, so the reference returned
            // by getSortedPlugins sees the new order.
            list.clear();
            list.addAll(tmpList);
        }
    }
}
