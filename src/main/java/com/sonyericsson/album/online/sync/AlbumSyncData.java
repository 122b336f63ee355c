/*
 * Describes one online album for syncing. An initialize overload fills it, either from plugin
 * results or as a fixed entry per type. SyncData.loadFromDatabase then runs queryDatabase to find
 * the stored row and calls loadData to copy the stored ETags into the incoming map. The outgoing
 * map holds ETags set by the caller, and getContentValues builds the row for insert or update. The
 * owning plugin's database id must be set before querying or building values.
 */
package com.sonyericsson.album.online.sync;

import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_SHARED_BY_FRIENDS;
import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_STANDARD;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.util.MediaType;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that gather album sync data for database entry {@link com.sonyericsson.album.online.socialengine.provider.Albums}.
 */
class AlbumSyncData extends SyncData {

    /**
     * Columns are table-qualified to match the qualified online_id in the selection; _id supplies
     * the database id that SyncData.loadFromDatabase reads.
     */
    private static final String[] PROJECTION_DB_ALBUM_ETAGS = new String[] {
            Albums.withTableName("_id"),
            Albums.withTableName("photos_etag"),
            Albums.withTableName("videos_etag")
    };

    private static final String EXISTING_ALBUM_SELECTION = "ref_plugin=? AND " +
            Albums.withTableName("online_id") + "=?";

    private String mOwnerName;

    private String mOwnerThumb;

    private long mUpdated;

    private int mType;

    /**
     * loadData fills the incoming map from the stored row, and only setETagsOut fills the outgoing
     * one; every initialize replaces both with empty maps.
     */
    private Map<MediaType, String> mETagsIn; // ETags from the database
    private Map<MediaType, String> mETagsOut;

    private PluginSyncData mPlugin;

    AlbumSyncData() {
    }

    void initialize(PluginSyncData plugin, int type, String albumId, String title,
            String owner, String ownerThumb, long lastUpdated) {
        initialize(albumId, title);
        mPlugin = plugin;
        mType = type;
        mOwnerName = owner;
        mOwnerThumb = ownerThumb;
        mUpdated = lastUpdated;
        mETagsIn = new HashMap<MediaType, String>();
        mETagsOut = new HashMap<MediaType, String>();
    }

    // Uses the type as online id and the given string resource as title
    void initialize(PluginSyncData plugin, int type, Resources resources, int titleResId) {
        // The type doubles as the online id, so type 3 gets online id "3"; the owner fields stay
        // null and last-updated is 0.
        initialize(plugin, type, String.valueOf(type), resources.getString(titleResId),
                null, null, 0);
    }

    // Uses the type as online id and an empty title
    void initialize(PluginSyncData plugin, int type) {
        initialize(plugin, type, String.valueOf(type), "", null, null, 0);
    }

    int getType() {
        return mType;
    }

    Map<MediaType, String> getETagsOut() {
        return mETagsOut;
    }

    Map<MediaType, String> getETagsIn() {
        return mETagsIn;
    }

    PluginSyncData getPlugin() {
        return mPlugin;
    }

    // More accessors

    String getOwnerName() {
        return mOwnerName;
    }

    String getOwnerThumb() {
        return mOwnerThumb;
    }

    // Over-riding implementations of abstract methods

    @Override
    public Cursor queryDatabase(ContentResolver cr) {
        // Matches on the plugin's database id and this album's online id; if the plugin was never
        // loaded, its id is still -1.
        return cr.query(Albums.URI, PROJECTION_DB_ALBUM_ETAGS,
                EXISTING_ALBUM_SELECTION, new String[] {
                    String.valueOf(mPlugin.mDatabaseId), mOnlineId
                }, null);
    }

    @Override
    void loadData(Cursor c) {

        // Only standard and shared-by-friends albums read stored ETags; for any other type the
        // incoming map stays empty.
        if (mType == ALBUM_TYPE_STANDARD || mType == ALBUM_TYPE_SHARED_BY_FRIENDS) {
            int ixAlbumPhotosETag = c.getColumnIndex("photos_etag");
            int ixAlbumVideosETag = c.getColumnIndex("videos_etag");
            setETagsIn(MediaType.IMAGE, c.getString(ixAlbumPhotosETag));
            setETagsIn(MediaType.VIDEO, c.getString(ixAlbumVideosETag));
        }
    }

    // Setters for etags

    void setETagsIn(MediaType mediaType, String tag) {
        mETagsIn.put(mediaType, tag);
    }

    void setETagsOut(MediaType mediaType, String tag) {
        mETagsOut.put(mediaType, tag);
    }

    // Over-riding implementation of abstract method

    @Override
    ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // ref_plugin links the row to the plugin's database row, so the plugin must be loaded
        // first; ETags and the owner thumbnail are not part of these values.
        values.put("ref_plugin", mPlugin.mDatabaseId);
        values.put("online_id", mOnlineId);
        values.put("title", mTitle);
        values.put("date_updated", mUpdated);
        values.put("type", mType);
        values.put("owner_name", mOwnerName);
        return values;
    }

}
