/*
 * Builds, on a background path, the list of online albums shown in the album browser. When the
 * device is on Wi-Fi and the DLNA content provider reports both listing capabilities, one Divider
 * heading is followed by one album per DLNA device. Then, for each plugin in name order, a Divider
 * and that plugin's albums are added, keeping only albums with at least one media item. Each album
 * gets a CursorInfo describing how to query its items; plugin albums are also filled with
 * AlbumItems right away, and their item count sets their size. The constructor registers content
 * observers on the albums, media and DLNA device-list URIs through the base class.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.list.Divider;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.online.PluginInfo;
import com.sonyericsson.album.online.SocialEngineApi;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Media;
import com.sonyericsson.album.online.provider.Plugins;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.mediacontent.ContentPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The OnlineListAdapter provides album items from different online sources.
 */
public class OnlineListAdapter extends ListAdapter {

    /**
     * Plugins come out alphabetically by name, which fixes the order of the plugin sections.
     */
    private static final String PLUGIN_SORT_ORDER = "name ASC";
    private static final String ALBUM_SELECTION = "ref_plugin = ?";
    /**
     * Within one plugin, albums are ordered by type descending, then most recently updated first.
     */
    private static final String ALBUM_SORT_ORDER = "type DESC, date_updated DESC";
    private static final String ITEM_SELECTION = "ref_album = ?";
    /**
     * Items are newest first, both in the item query and in the CursorInfo stored on each album.
     */
    private static final String ITEM_SORT_ORDER = "date_created DESC";

    /**
     * Columns read in addOnlinePlugins to build the Divider and the PluginInfo for each plugin.
     */
    private static final String[] PLUGIN_PROJECION = new String[] {
        "_id",
        "online_id",
        "name",
        "supports_comments",
        "supports_likes"
    };

    private static final String[] ALBUM_PROJECTION = new String[] {
        "_id",
        "online_id",
        "ref_plugin",
        "title",
        "date_updated",
        "type"
    };

    /**
     * Shared by the eager item query in addItemsToAlbum and the CursorInfo built in addAlbums, so
     * both see the same columns.
     */
    private static final String[] ITEM_PROJECTION = new String[] {
            "_id",
            "title",
            "thumb_url",
            "image_url",
            "online_id",
            "mime_type",
            "date_created",
            "rotation",
            "width",
            "height",
            "owner_name",
            "owner_thumb",
            "content_url"};

    /**
     * Columns requested for a DLNA device's image items; the CursorInfo also receives "class" as
     * its final argument.
     */
    private static final String[] DLNA_IMAGE_COLUMNS = new String[] {
            "_id",
            "datetaken",
            "mimetype",
            "title",
            "thumb",
            "_data",
            "class"};

    /**
     * Device list of the DLNA provider; queried in addDlnaDevices and observed for changes.
     */
    private Uri mRemoteDeviceListUri;

    /**
     * Creates an online list adapter.
     *
     * @param uiItemRequester The UiItemRequester handling item data updated asynchronously.
     * @param pools The item pools.
     * @param context The context.
     * @param maxNbrOfVisibleItems The max number of expected visible items.
     */
    public OnlineListAdapter(UiItemRequester uiItemRequester, ItemPools pools, Context context,
            int maxNbrOfVisibleItems) {
        super(uiItemRequester, pools, context, maxNbrOfVisibleItems);
        registerContentObserver(Albums.URI);
        registerContentObserver(Media.URI);
        mRemoteDeviceListUri = ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds");
        registerContentObserver(mRemoteDeviceListUri);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Initiates the adapter from the database.
     *
     * @param list The loaded list.
     */
    @Override
    protected void initDataInBackground(List<ListItem> list) {
        // The Wi-Fi check runs first, so the capability query is skipped when not on Wi-Fi; DLNA
        // devices always precede the plugin sections.
        if (isConnectedToWifi() && checkDlnaCapabilities()) {
            addDlnaDevices(list);
        }
        addOnlinePlugins(list);
    }

    /**
     * Checks DLNA capabilities for cds.
     *
     * @return True if both listing devices and listing items are supported.
     */
    private boolean checkDlnaCapabilities() {
        // Only the presence of keys matters; values are ignored, and a repeated capability keeps
        // its last row's value. A null cursor leaves the map empty, giving false.
        HashMap<String, String> caps = new HashMap<String, String>();
        Cursor capaCursor = mContext.getContentResolver().query(
                ContentPlugin.Capabilities.getUri("com.velnenor.dlna.provider.cds"), null, null, null, null);
        if (capaCursor != null) {
            try {
                int columnIndexCap = capaCursor.getColumnIndex("capability");
                int columnIndexVal = capaCursor.getColumnIndex("value");
                while (capaCursor.moveToNext()) {
                    String cap = capaCursor.getString(columnIndexCap);
                    String val = capaCursor.getString(columnIndexVal);
                    caps.put(cap, val);
                }
            } finally {
                capaCursor.close();
            }
        }
        // Example: rows for list_devices and list_items give true; only list_devices gives false.
        return caps.containsKey("list_devices")
                && caps.containsKey("list_items");
    }

    /**
     * Adds all found DLNA servers as albums to list, preceded by a Divider.
     *
     * @param list The loaded list
     */
    private void addDlnaDevices(List<ListItem> list) {
        Cursor devicesCursor = mContext.getContentResolver()
                .query(mRemoteDeviceListUri, null, null, null, null);
        if (devicesCursor != null) {
            try {
                int colIndexDeviceId = devicesCursor.getColumnIndex("device_id");
                int colIndexDeviceName = devicesCursor.getColumnIndex("uri_name");
                int colIndexDeviceIcon = devicesCursor.getColumnIndex("uri_icon");
                // Built once and added just before the first device, so no heading appears when
                // there are no devices.
                Divider subFolder = new Divider(mContext.getResources().getString(
                        R.string.tile_devices).toUpperCase(Locale.getDefault()),
                        R.drawable.fbi_detail_view_dlna_marker);

                while (devicesCursor.moveToNext()) {
                    String deviceId = devicesCursor.getString(colIndexDeviceId);
                    String deviceName = devicesCursor.getString(colIndexDeviceName);
                    // Null or empty names fall back to the localized unknown-device string.
                    if (TextUtils.isEmpty(deviceName)) {
                        deviceName = mContext.getResources().getString(
                                R.string.album_dlna_device_unknown_txt);
                    }
                    String deviceIconUri = devicesCursor.getString(colIndexDeviceIcon);
                    Album browserSubfolder = new DlnaAlbum(
                            deviceName, deviceId, deviceId, deviceIconUri);
                    // Each device's album queries the provider's "image" items for that device id.
                    CursorInfo cursorInfo = new CursorInfo(ContentPlugin.Items.getUri(
                            "com.velnenor.dlna.provider.cds", "image", deviceId),
                            DLNA_IMAGE_COLUMNS,
                            null,
                            null,
                            "class");
                    browserSubfolder.setCursorInfo(cursorInfo);

                    // An icon URI is set only when the provider supplies one; the default icon
                    // resource is set in both cases.
                    if (deviceIconUri != null) {
                        browserSubfolder.setIconUri(Uri.parse(deviceIconUri));
                    }
                    browserSubfolder.setDefaultIconRes(R.drawable.dlna_home_alt_server_icn);
                    browserSubfolder.setHasSubFolders(true);
                    if (subFolder != null) {
                        addItem(list, subFolder);
                        subFolder = null;
                    }
                    list.add(browserSubfolder);
                }
            } finally {
                devicesCursor.close();
            }
        }
    }

    /**
     * Returns true if we are connected to wifi.
     *
     * @return True if wifi is connected.
     */
    private boolean isConnectedToWifi() {
        ConnectivityManager conManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = conManager.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts. Example: the active network is mobile data, so the
        // result is false even if Wi-Fi is turned on.
        if (currentNetworkInfo != null && currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return currentNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Adds the albums of all available plug-ins to list, each plug-in preceded by a Divider.
     *
     * @param list The loaded list.
     */
    private void addOnlinePlugins(List<ListItem> list) {
        // Get all plugins.
        Cursor pluginsCursor = mContext.getContentResolver().query(
                Plugins.URI, PLUGIN_PROJECION, null, null, PLUGIN_SORT_ORDER);
        if (pluginsCursor != null) {
            try {
                int pluginNameColIx = pluginsCursor.getColumnIndex("name");
                int pluginIdColIx = pluginsCursor.getColumnIndex("_id");
                int pluginOnlineIdIx = pluginsCursor.getColumnIndex("online_id");
                int pluginCommentsIx = pluginsCursor.getColumnIndex("supports_comments");
                int pluginLikesIx = pluginsCursor.getColumnIndex("supports_likes");
                while (pluginsCursor.moveToNext()) {
                    String pluginOnlineId = pluginsCursor.getString(pluginOnlineIdIx);
                    Uri pluginOnlineUri = SocialEngineApi.URI_SOCIAL_ENGINE_PLUGINS.buildUpon()
                            .appendPath(pluginsCursor.getString(pluginOnlineIdIx)).build();
                    long pluginId = pluginsCursor.getLong(pluginIdColIx);
                    Divider subFolder = new Divider(pluginsCursor.getString(pluginNameColIx)
                            .toUpperCase(Locale.getDefault()), pluginOnlineUri);
                    // Stored as integers; any value above zero means supported, and zero or a
                    // negative value means not supported.
                    boolean supportsComments = pluginsCursor.getInt(pluginCommentsIx) > 0;
                    boolean supportsLikes = pluginsCursor.getInt(pluginLikesIx) > 0;
                    PluginInfo pluginInfo = new PluginInfo(
                            pluginOnlineId, supportsComments, supportsLikes);
                    // The Divider is passed in without being added; addAlbums adds it only if the
                    // plugin has a non-empty album, so empty plugins leave no heading.
                    addAlbums(list, pluginId, subFolder, pluginInfo);
                }
            } finally {
                pluginsCursor.close();
            }
        }
    }

    /**
     * Adds the non-empty albums of a plugin to list, preceded by the Divider.
     *
     * @param list The loaded list.
     * @param pluginId The unique identifier of the plugin in the database.
     * @param subFolder The subfolder/divider.
     * @param pluginInfo Information about the plugin.
     */
    private void addAlbums(List<ListItem> list, long pluginId, Divider subFolder,
            PluginInfo pluginInfo) {
        // Get all albums for this plugin.
        String[] selectionArgs = new String[]{"" + pluginId};
        // The plugin's database id is bound as a string to the "ref_plugin = ?" placeholder.
        Cursor albumsCursor = mContext.getContentResolver().query(
                Albums.URI, ALBUM_PROJECTION, ALBUM_SELECTION, selectionArgs, ALBUM_SORT_ORDER);
        if (albumsCursor != null) {
            try {
                int albumNameColIx = albumsCursor.getColumnIndex("title");
                int albumIdColIx = albumsCursor.getColumnIndex("_id");
                int albumOnlineIdIx = albumsCursor.getColumnIndex("online_id");
                int albumTypeIx = albumsCursor.getColumnIndex("type");
                while (albumsCursor.moveToNext()) {
                    String albumName = albumsCursor.getString(albumNameColIx);
                    Long albumId = albumsCursor.getLong(albumIdColIx);
                    String albumOnlineId = albumsCursor.getString(albumOnlineIdIx);
                    int albumType = albumsCursor.getInt(albumTypeIx);
                    // Binds this album's id to the "ref_album = ?" placeholder of the stored item
                    // query.
                    String[] selectArgs = new String[] { "" + albumId };
                    // The album URI is Albums.URI with the id appended, for example albumId 7
                    // gives Albums.URI/7.
                    Album browserAlbum = new OnlineAlbum(albumName, albumId,
                            ContentUris.withAppendedId(Albums.URI, albumId),
                            pluginInfo, albumOnlineId, albumType);
                    CursorInfo cursorInfo = new CursorInfo(
                            Media.URI, ITEM_PROJECTION, ITEM_SELECTION, selectArgs, ITEM_SORT_ORDER);
                    browserAlbum.setCursorInfo(cursorInfo);
                    // Items are loaded right away, and the number added becomes the album size.
                    browserAlbum.setSize(addItemsToAlbum(browserAlbum, Media.URI));
                    // Example: albums with sizes 0, 3 and 2 produce the Divider, then the 3-item
                    // and 2-item albums; the empty one is left out, and the Divider is added only
                    // once.
                    if (browserAlbum.getSize() > 0) {
                        if (subFolder != null) {
                            addItem(list, subFolder);
                            subFolder = null;
                        }
                        addItem(list, browserAlbum);
                    }
                }
            } finally {
                albumsCursor.close();
            }
        }
    }

    /**
     * Retrieves all photos in an album and adds them to the album.
     *
     * @param album The online album.
     * @param photosUri The URI to the album.
     * @return The number of photos in the album.
     */
    private int addItemsToAlbum(Album album, Uri photosUri) {
        // Get photos for this album.
        String[] selectionArgs = new String[]{"" + album.getBucketId()};
        // Queries by the album's bucket id, using the same selection and sort as the album's
        // CursorInfo.
        Cursor cursor = mContext.getContentResolver().query(
                photosUri, ITEM_PROJECTION, ITEM_SELECTION, selectionArgs, ITEM_SORT_ORDER);
        int itemCount = 0;
        if (cursor != null) {
            try {
                // These columns must exist or getColumnIndexOrThrow throws
                // IllegalArgumentException; date_created uses the non-throwing lookup.
                int thumbnailUrlIx = cursor.getColumnIndexOrThrow("thumb_url");
                int screennailUrlIx = cursor.getColumnIndexOrThrow("image_url");
                int mimeTypeIndex = cursor.getColumnIndexOrThrow("mime_type");
                int dateCreatedIndex = cursor.getColumnIndex("date_created");
                int contentUrlIx = cursor.getColumnIndexOrThrow("content_url");
                while (cursor.moveToNext()) {
                    String lowResPath = cursor.getString(thumbnailUrlIx);
                    String highResPath = cursor.getString(screennailUrlIx);
                    String mimeType = cursor.getString(mimeTypeIndex);
                    String contentUrl = cursor.getString(contentUrlIx);
                    long date = cursor.getLong(dateCreatedIndex);
                    // The media type comes from the MIME prefix: "image/jpeg" gives IMAGE, and
                    // anything else, such as "video/mp4", gives VIDEO.
                    AlbumItem item = AlbumItem.newOnlineInstance(lowResPath, highResPath,
                            contentUrl, mimeType, date, 0, mimeType.startsWith("image") ?
                                    MediaType.IMAGE : MediaType.VIDEO, null);
                    album.addAlbumItem(item);
                    itemCount++;
                }
            } finally {
                cursor.close();
            }
        }
        // Returns 0 when the query yields null or no rows, which makes addAlbums skip the album.
        return itemCount;
    }
}
