/*
 * Builds one dashboard tile per social engine listed by the SocialEngineUriBuilder album URI,
 * placing engines whose names contain playmemories, facebook or picasa first in that order. When
 * more than one enabled type-1 dashboard entry exists, it also asks the albums provider to sync
 * all plugins, at most every four hours. It then walks the Plugins table and matches each
 * online_id exactly against the tiles' type child names. For each matched tile it stores the
 * plugin row id, and if that plugin is enabled, it sets the total media count and the newest media
 * item across the plugin's albums. The constructor registers the Albums, Media and Plugins URIs in
 * the inherited mUriDatas list.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.DashboardItemFactory;
import com.sonyericsson.album.dashboard.provider.Dashboard;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Media;
import com.sonyericsson.album.online.provider.Plugins;
import com.sonyericsson.album.util.UriData;

/**
 * Contains and handles information related to database-updates from social engines.
 */
public class SocialDashboardPlugin extends AbstractDashboardPlugin {
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, passed to handleAlbumsProviderSync as the minimum
     * interval.
     */
    private static final long MINIMUM_TIME_BETWEEN_SYNCS = 14400000; //4 hours

    /**
     * Every column read by setFileUriData for the tile thumbnail.
     */
    private static final String[] MEDIA_PROJECTION = new String[] {
            "image_url",
            "date_created",
            "rotation",
            "mime_type",
            "ref_album"
    };

    /**
     * Only _id and name are read: _id becomes the item id and URI path segment, name the title.
     */
    private static final String[] SOCIAL_PROJECTION = new String[] {
            "_id",
            "name",
            "enabled"
    };

    /**
     * Matched with contains against type child names, so any name containing "facebook" counts as
     * the facebook entry.
     */
    private static final String[] SORT_ORDER = new String[] {
            "playmemories",
            "facebook",
            "picasa"
    };

    /**
     * Constructor
     */
    public SocialDashboardPlugin() {
        super(1);
        mUriDatas.add(new UriData(Albums.URI));
        mUriDatas.add(new UriData(Media.URI));
        mUriDatas.add(new UriData(Plugins.URI));
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        // The tiles must exist before the Plugins cursor is walked, since each Plugins row only
        // decorates an existing tile.
        AbstractDashboardItem[] pluginArray = getPluginsFromSocial(context);
        handleAllSocialPluginsSync(context, pluginArray);

        String[] projection = new String[] {
            "_id",
            "online_id",
            "name",
            "sync_time"
        };
        // Plugins rows whose online_id matches no tile are skipped; tiles with no matching row
        // keep their factory defaults.
        Cursor cursor = context.getContentResolver().query(Plugins.URI, projection, null, null, null);
        if (cursor != null) {
            try {
                int idCol = cursor.getColumnIndex("_id");
                int onlineIdCol = cursor.getColumnIndex("online_id");
                while (cursor.moveToNext()) {
                    String socialPluginNameId = cursor.getString(onlineIdCol);
                    AbstractDashboardItem dashboardItem = getItemWithNameFromArray(pluginArray, socialPluginNameId);
                    if (dashboardItem != null) {
                        int socialPluginId = cursor.getInt(idCol);
                        // Overwrites the child name with online_id, which the equals match
                        // guarantees is the same string.
                        dashboardItem.setDashboardTypeChildName(socialPluginNameId);
                        dashboardItem.setDashboardTypeChildId(socialPluginId);

                        // Add total item count and the first available file uri from all albums of the plugin
                        if (DashboardUtils.isDashboardPluginEnabled(socialPluginNameId, context)) {
                            // May be null when the Albums query returns no cursor; both helpers
                            // below then leave the tile untouched or count 0.
                            int[] albumIds = getAlbums(context, socialPluginId);
                            dashboardItem.setCountSubtitle(getTotalItemCountFromAlbums(context, albumIds));
                            setFileUriData(context, albumIds, dashboardItem);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return pluginArray;
    }

    /**
     * Skipped when there are no tiles. Otherwise it counts dashboard rows with type 1 and enabled
     * 1, and only a count of two or more triggers an all-plugin sync, which the null id requests.
     * Example: two enabled social entries sync; one does not.
     */
    private void handleAllSocialPluginsSync(Context context, AbstractDashboardItem[] pluginArray) {
        // Determine if all social plugins should sync now
        if (pluginArray.length != 0) {
            Cursor dashboardCursor = context.getContentResolver().query(Dashboard.CONTENT_URI,
                    new String[] {
                        "type",
                        "enabled"
                    }, "type= ? AND enabled= ?", new String[] {
                        String.valueOf(1),
                        String.valueOf(1)
                    }, null);

            if (dashboardCursor != null) {
                try {
                    int count = dashboardCursor.getCount();
                    if (count > 1) {
                        DashboardUtils.handleAlbumsProviderSync(null, context, MINIMUM_TIME_BETWEEN_SYNCS, false);
                    }
                } finally {
                    dashboardCursor.close();
                }
            }
        }
    }

    /**
     * Null cursor gives an empty array. The array is sized to the row count, then trimmed to the
     * filled length because the factory can return null. Example: 3 rows with one null result
     * gives a length-2 array.
     */
    private AbstractDashboardItem[] getPluginsFromSocial(Context context) {
        AbstractDashboardItem item;
        Uri uriAlbums = SocialEngineUriBuilder.getAlbumUri();

        AbstractDashboardItem[] pluginArray = new AbstractDashboardItem[0];
        Cursor pluginCursor = context.getContentResolver().query(uriAlbums, SOCIAL_PROJECTION, null, null, null);
        if (pluginCursor != null) {
            pluginArray = new AbstractDashboardItem[pluginCursor.getCount()];
            int index = 0;
            try {
                int idIdx = pluginCursor.getColumnIndexOrThrow("_id");
                int nameIdx = pluginCursor.getColumnIndexOrThrow("name");
                while (pluginCursor.moveToNext()) {
                    String id = pluginCursor.getString(idIdx);
                    String name = pluginCursor.getString(nameIdx);

                    item = DashboardItemFactory.create(name, 1, id, context);
                    if (item != null) {
                        // The large and small icon URIs share the album-URI-plus-id path and
                        // differ only in the plugin_icon_dimen_key value.
                        item.setFileUri(uriAlbums.buildUpon().appendPath(id)
                                .appendQueryParameter("plugin_icon_dimen_key", "plugin_icon_dimen_large")
                                        .build().toString());
                        item.setDashboardIconUri(uriAlbums.buildUpon().appendPath(id)
                                .appendQueryParameter("plugin_icon_dimen_key", "plugin_icon_dimen_small")
                                        .build().toString());
                        pluginArray[index++] = item;
                    }
                }
            } finally {
                pluginCursor.close();
            }
            // Drops the unfilled tail left by rows the factory rejected.
            pluginArray = Arrays.copyOf(pluginArray, index);
        }
        // Applied to the trimmed array, so no null slot reaches the sort.
        sortAccordingToStaticOrder(pluginArray);

        return pluginArray;
    }

    // Moves the items named in SORT_ORDER to the front, in that order.
    private static void sortAccordingToStaticOrder(AbstractDashboardItem[] items) {
        // Handles null and empty input; any other null element would fail on
        // getDashboardTypeChildName.
        if (items == null || items.length ==0) {
            return;
        }
        // Next front slot to fill; it advances only when a SORT_ORDER entry is found, so missing
        // engines leave no gap.
        int sortOrderOffset = 0;
        for (int i = 0; i < SORT_ORDER.length; i++) {
            String itemToFind = SORT_ORDER[i];
            for (int j = 0; j < items.length; j++) {
                if (items[j].getDashboardTypeChildName().contains(itemToFind)) {
                    // Swap the match into the front slot. Only the displaced item gets
                    // setPosition, set to its new index. Example: [x, picasa, facebook] becomes
                    // [facebook, picasa, x], with x at position 2; the picasa step then swaps
                    // index 1 with itself and sets its position to 1.
                    AbstractDashboardItem tmpItem = items[sortOrderOffset];
                    items[sortOrderOffset] = items[j];
                    tmpItem.setPosition(j);
                    items[j] = tmpItem;
                    sortOrderOffset++;
                    break;
                }
            }
        }
    }

    /**
     * Linear scan with exact equals; returns the first match, or null for a null or empty array or
     * no match.
     */
    private AbstractDashboardItem getItemWithNameFromArray(AbstractDashboardItem[] array,
            String nameId) {
        AbstractDashboardItem item = null;
        if (array != null && array.length > 0) {
            for (AbstractDashboardItem dashItem : array) {
                if (dashItem.getDashboardTypeChildName().equals(nameId)) {
                    item = dashItem;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Returns count of all items in all albums.
     * @param context The context.
     * @param albumIds The album ids.
     */
    private int getTotalItemCountFromAlbums(Context context, int[] albumIds) {
        // The count is the number of Media rows whose ref_album is in the list; it is 0 for null
        // or empty ids or a null cursor.
        int itemCount = 0;
        if (albumIds != null && albumIds.length > 0) {
            Cursor cursor = context.getContentResolver().query(Media.URI, new String[] {"ref_album"},
                    createAlbumsSelection(albumIds), null, null);
            if (cursor != null) {
                try {
                    itemCount = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
        }
        return itemCount;
    }

    /**
     * Takes the newest Media row across the albums by date_created. When the ids are empty or
     * there are no rows, the item keeps its existing file data.
     */
    private void setFileUriData(Context context, int[] albumIds, AbstractDashboardItem item) {
        if (albumIds != null && albumIds.length > 0) {
            Cursor cursor = context.getContentResolver().query(Media.URI,
                    MEDIA_PROJECTION, createAlbumsSelection(albumIds), null, "date_created DESC");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        item.setFileUri(cursor.getString(cursor.getColumnIndex("image_url")));
                        item.setFileDate(cursor.getInt(cursor.getColumnIndex("date_created")));
                        item.setFileRotation(cursor.getInt(cursor.getColumnIndex("rotation")));
                        item.setFileMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Example: ids [4, 7] give "ref_album IN (4, 7)". Both callers check for a non-empty array
     * before calling.
     */
    private String createAlbumsSelection(int[] albumIds) {
        //Create sql friendly albumIds
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("ref_album");
        sBuilder.append(" IN (");
        for (int i = 0, size = albumIds.length; i < size; i++) {
            sBuilder.append((i > 0 ? ", " : "") + albumIds[i]);
        }
        sBuilder.append(")");
        String albumsSelection = sBuilder.toString();
        return albumsSelection;
    }

    /**
     * Returns null when the query gives no cursor; otherwise an array with one slot per album row,
     * which is empty for a plugin without albums. The plugin id is bound as a selection argument.
     */
    private int[] getAlbums(Context context, int pluginId) {
        String[] projection = new String[] {
                "_id",
                "ref_plugin"
        };
        String albumSelection = "ref_plugin = ?";
        String[] selectArgs = {"" + pluginId};
        Cursor cursor = context.getContentResolver().query(Albums.URI, projection, albumSelection, selectArgs, null);
        int[] albums = null;
        if (cursor != null) {
            try {
                albums = new int[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    albums[i] = cursor.getInt(cursor.getColumnIndex("_id"));
                    i++;
                }
            } finally {
                cursor.close();
            }
        }
        return albums;
    }
}
