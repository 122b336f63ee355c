/*
 * Builds, in initDataInBackground, the list of albums that belong to one online service plugin. It
 * finds the plugin rows whose online_id equals the given authority, queries each plugin's albums,
 * and for each album reads its newest media item as the preview and counts its media. Only albums
 * with at least one media item are added, and each one carries a QueryData for loading its full
 * media grid later. Every query takes the cancellation signal, and every loop checks mIsRunning so
 * the work stops early once it is cleared.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.Media;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;

/**
 * Returns a list of the albums of an online service plugin.
 */
public class SocialListAdapter extends BaseListAdapter<ListItem> {
    private final String mPluginAuthority;
    /**
     * Albums are ordered by type descending first, and within a type by most recently updated.
     */
    private static final String ALBUM_SORT_ORDER = "type DESC, date_updated DESC";
    /**
     * The trailing space lets LIMIT 1 be appended directly in addItemsToAlbum.
     */
    private static final String ITEM_SORT_ORDER = "date_created DESC ";
    private static final String ALBUM_SELECTION = "ref_plugin = ?";
    private static final String ITEM_SELECTION = "ref_album = ?";
    /**
     * Given to each album's QueryData alongside the sort order, for the media grid query.
     */
    private static final String LIMIT = "LIMIT 5000";
    private static final String ONE_LIMIT_SQL_SYNTAX = "LIMIT 1";
    /**
     * Only the local plugin _id is needed, because it is the value albums are selected by.
     */
    private static final String[] PLUGIN_PROJECION = new String[] {
            "_id"
    };
    /**
     * addAlbums reads only title, _id and online_id from these, by unqualified name.
     */
    private static final String[] ALBUM_PROJECTION = new String[] {
            Albums.withTableName("_id"),
            Albums.withTableName("online_id"),
            Albums.withTableName("ref_plugin"),
            Albums.withTableName("title"),
            Albums.withTableName("date_updated"),
            Albums.withTableName("type"),
            Albums.withTableName("owner_name")
    };

    /**
     * Pulls media columns together with the album type and the plugin capability flags; the three
     * online_id columns from Media, Albums and Plugins get distinct aliases so they do not collide
     * in one cursor, and these aliases are the names OnlineIndicesMap expects.
     */
    private static final String[] DEFAULT_PROJECTION_PHOTOS = new String[] {
            Media.withTableName("_id"),
            Media.withTableName("date_updated"),
            Media.withTableName("mime_type"),
            Media.withTableName("date_created"),
            Media.withTableName("width"),
            Media.withTableName("height"),
            Media.withTableName("rotation"),
            Media.withTableName("thumb_url"),
            Media.withTableName("owner_name"),
            Media.withTableName("owner_thumb"),
            Media.withTableName("image_url"),
            Media.withTableName("content_url"),
            Media.withTableName("ref_album"),
            Media.withTableName("online_id") + " AS media_online_id",
            Media.withTableName("title"),
            Albums.withTableName("type"),
            Albums.withTableName("online_id") + " AS album_online_id",
            Plugins.withTableName("supports_delete"),
            Plugins.withTableName("supports_add_to_album"),
            Plugins.withTableName("online_id") + " AS plugin_online_id"
    };

    /**
     * Public Constructor
     * @param context the current context
     */
    public SocialListAdapter(Context context, UiItemRequester uiItemRequester, ItemPools pools, String pluginAuthority) {
        super(context, uiItemRequester, pools);
        mPluginAuthority = pluginAuthority;

        // Registered on all three tables this adapter reads, so a change in any of them is
        // reported.
        registerContentObserver(Albums.URI);
        registerContentObserver(Media.URI);
        registerContentObserver(Plugins.URI);
    }

    @Override
    public int getSelectableItemCount() {
        // The rows are album entries, and zero is reported however many were added.
        return 0;
    }

    @Override
    protected void initDataInBackground(CancellationSignal cancellationSignal) {
        addOnlinePlugins(cancellationSignal);
    }

    /**
     * Adds any online plugin to the adapters data
     */
    private void addOnlinePlugins(CancellationSignal cancellationSignal) {
        // Selects by the plugin's online_id, so more than one local plugin row may match; each one
        // is processed in turn.
        Cursor pluginCursor = mContext.getContentResolver().query(Plugins.URI,
                PLUGIN_PROJECION, "online_id= ?",
                new String[] {
                        mPluginAuthority
                }, null, cancellationSignal);
        if (pluginCursor != null) {
            try {
                int phoneIdColIx = pluginCursor.getColumnIndex("_id");
                // mIsRunning is checked before each row so a stopped load abandons the remaining
                // plugins; the finally block closes the cursor either way.
                while (mIsRunning && pluginCursor.moveToNext()) {
                    int id = pluginCursor.getInt(phoneIdColIx);
                    addAlbums(id, cancellationSignal);
                }
            } finally {
                pluginCursor.close();
            }
        }
    }

    /**
     * Gets all album for this service provider and adds them to the queue
     * @param id the id of the plugin
     */
    private void addAlbums(int id, CancellationSignal cancellationSignal) {
        String[] ids = { String.valueOf(id) };


        // Returns the albums with ref_plugin equal to id in ALBUM_SORT_ORDER, so albums are added
        // to the list in that order.
        Cursor albumCursor = mContext.getContentResolver().query(Albums.URI,
                ALBUM_PROJECTION, ALBUM_SELECTION, ids, ALBUM_SORT_ORDER, cancellationSignal);
        if (albumCursor != null) {
            try {
                int titleColIx = albumCursor.getColumnIndex("title");
                int idCLIx = albumCursor.getColumnIndex("_id");
                int onlineIdColIx = albumCursor.getColumnIndex("online_id");
                while (mIsRunning && albumCursor.moveToNext()) {
                    String title = albumCursor.getString(titleColIx);
                    long albumId = albumCursor.getLong(idCLIx);
                    // Becomes the selection argument of the album's media QueryData, matching
                    // ITEM_SELECTION on ref_album.
                    String[] albumIds = { String.valueOf(albumId) };
                    OnlineAlbum album = new OnlineAlbum(title, albumId,  ContentUris.withAppendedId(
                                Albums.URI, albumId));
                    // Stores the service's own album id, separate from the local _id used in the
                    // URI and the queries.
                    album.setOnlineId(albumCursor.getString(onlineIdColIx));
                    QueryData query = new QueryData(
                            Media.URI, DEFAULT_PROJECTION_PHOTOS, ITEM_SELECTION,
                            albumIds, ITEM_SORT_ORDER, LIMIT);
                    album.setQueryData(query);
                    // Empty albums, and albums whose media query returned null, give 0 here and
                    // are never added.
                    int itemCount = addItemsToAlbum(album, Media.URI, cancellationSignal);
                    if (itemCount > 0) {
                        // The same count is given to both the size and the size-and-subtitle
                        // setter.
                        album.setSize(itemCount);
                        album.setSizeAndSubtitle(mContext, itemCount);
                        addItem(album);
                    }
                }
            } finally {
                albumCursor.close();
            }
        }
    }

    /**
     * Sets the album's preview item from its newest media and counts its media
     * @param album the album being processed
     * @param albumUri the media uri being queried
     * @return the number of media items in the album
     */
    private int addItemsToAlbum(Album album, Uri albumUri, CancellationSignal cancellationSignal) {
        String[] albumId = {
                String.valueOf(album.getAlbumId())
        };
        // A null projection requests all columns; the sort string becomes date_created DESC LIMIT
        // 1 because ITEM_SORT_ORDER ends in a space, so only the newest item is returned.
        Cursor projectionCursor = mContext.getContentResolver().query(albumUri,
                null, ITEM_SELECTION, albumId, ITEM_SORT_ORDER + ONE_LIMIT_SQL_SYNTAX, cancellationSignal);
        if (projectionCursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException if the media cursor lacks
                // the column.
                int idCol = projectionCursor.getColumnIndexOrThrow("_id");
                int urlCol = projectionCursor.getColumnIndexOrThrow("content_url");
                int timeCol = projectionCursor.getColumnIndex("date_updated");
                int mimeCol = projectionCursor.getColumnIndexOrThrow("mime_type");
                int rtnCol = projectionCursor.getColumnIndex("rotation");
                int thumbCol = projectionCursor.getColumnIndexOrThrow("thumb_url");
                int imageCol = projectionCursor.getColumnIndexOrThrow("image_url");

                // An album with no media gets no preview set; the count query below still runs and
                // returns 0.
                if (mIsRunning && projectionCursor.moveToFirst()) {
                    String thumbUrl = projectionCursor.getString(thumbCol);
                    String url = projectionCursor.getString(imageCol);
                    String mime = projectionCursor.getString(mimeCol);
                    long time = projectionCursor.getLong(timeCol);
                    int rotation = projectionCursor.getInt(rtnCol);
                    long mediaId = projectionCursor.getLong(idCol);
                    String contentUrl = projectionCursor.getString(urlCol);
                    AlbumItem albumItem = AlbumItem.newOnlineInstance(thumbUrl, url, contentUrl,
                                mime, time, rotation,
                                mime == null || mime.startsWith("image") ? MediaType.IMAGE : MediaType.VIDEO, null);
                    // The preview's content URI is the media URI with the row id appended, so
                    // media id 12 gives Media.URI followed by /12.
                    Uri contentUri = ContentUris.withAppendedId(albumUri, mediaId);
                    albumItem.setContentUri(contentUri);
                    album.setPreviewItem(albumItem);
                }
            } finally {
                projectionCursor.close();
            }
            // Runs only when the preview query returned a cursor; it selects just the _id of every
            // media row of the album, with no limit, and that cursor's row count is the album
            // size.
            Cursor countCursor = mContext.getContentResolver().query(
                    albumUri, new String[] { Media.withTableName("_id") },
                    ITEM_SELECTION,
                    albumId,
                    null, cancellationSignal);
            if (countCursor != null) {
                try {
                    return countCursor.getCount(); // Return count
                } finally {
                    countCursor.close();
                }
            }
        }
        // Reached when either the preview query or the count query returns null.
        return 0;
    }

}
