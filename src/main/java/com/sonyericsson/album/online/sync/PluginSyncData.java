/*
 * Describes one plugin account for syncing. initialize stores its identity, capability flags and
 * optional account data. SyncData.loadFromDatabase runs queryDatabase to find the stored row by
 * online id, then loadData copies the eight stored ETags into fields that callers read through the
 * getters. getContentValues builds the plugin row, adding account columns only when enabled.
 * Albums use this object's database id as their parent key, so it must be loaded before they query
 * or build values.
 */
package com.sonyericsson.album.online.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.provider.Plugins;

import java.text.MessageFormat;

/**
 * Class that gathers plugin sync data for database entry {@link com.sonyericsson.album.online.socialengine.provider.Plugins}.
 */
class PluginSyncData extends SyncData {

    /**
     * _id feeds the database id in SyncData.loadFromDatabase; the other columns are the ETags that
     * loadData copies.
     */
    private static final String[] PROJ_DB_PLUGINS_IDS_AND_ETAGS = new String[] {
            "_id",
            "albums_etag",
            "contacts_shared_albums_etag",
            "me_photos_etag",
            "me_videos_etag",
            "contacts_recent_photos_etag",
            "contacts_recent_videos_etag",
            "library_photos_etag",
            "library_videos_etag"
    };

    private boolean mImplementsComments;
    private boolean mImplementsLikes;
    private boolean mImplementsDelete;
    private boolean mImplementsAddToAlbum;
    private boolean mImplementsAccountDetails;

    /**
     * May be null; it is consulted only when mImplementsAccountDetails is true.
     */
    private AccountSyncData mAccountSyncData;

    // ETags read from the database
    private String mETagAlbumsIn = null;
    /**
     * Each stays null while its column is absent or its stored value is null; initialize does not
     * reset them.
     */
    private String mETagMePhotosIn = null;
    private String mETagMeVideosIn = null;
    private String mETagContactsSharedAlbumsIn = null;
    private String mETagContactsRecentPhotosIn = null;
    private String mETagContactsRecentVideosIn = null;
    private String mETagLibraryPhotosIn = null;
    private String mETagLibraryVideosIn = null;

    PluginSyncData() {
    }

    void initialize(
            String onlineId,
            String title,
            boolean implementsComments,
            boolean implementsLikes,
            boolean implementsDelete,
            boolean implementsAddToAlbum,
            boolean implementsAccountDetails,
            AccountSyncData accountSyncData) {
        // Base fields are set first; mDatabaseId is not touched here and keeps its value until
        // loadFromDatabase.
        super.initialize(onlineId, title);
        mImplementsComments = implementsComments;
        mImplementsLikes = implementsLikes;
        mImplementsDelete = implementsDelete;
        mImplementsAddToAlbum = implementsAddToAlbum;
        mImplementsAccountDetails = implementsAccountDetails;
        mAccountSyncData = accountSyncData;
    }

    // Implementation of abstract methods

    @Override
    void loadData(Cursor cl) {
        // A column missing from the cursor gives index -1, and the matching field is then left
        // unchanged.
        int ixPluginAlbumsETag = cl.getColumnIndex("albums_etag");
        int ixPluginContactsSharedAlbumsETag = cl.getColumnIndex("contacts_shared_albums_etag");
        int ixPluginMePhotosETag = cl.getColumnIndex("me_photos_etag");
        int ixPluginMeVideosETag = cl.getColumnIndex("me_videos_etag");
        int ixPluginLibraryPhotosETag = cl.getColumnIndex("library_photos_etag");
        int ixPluginLibraryVideosETag = cl.getColumnIndex("library_videos_etag");
        int ixPluginContactsRecentPhotosETag = cl.getColumnIndex("contacts_recent_photos_etag");
        int ixPluginContactsRecentVideosETag = cl.getColumnIndex("contacts_recent_videos_etag");

        // Moves to the first row again, so this also works on a cursor that is not yet positioned;
        // SyncData.loadFromDatabase calls this only for a single-row result already at its first
        // row.
        if (cl.moveToFirst()) {
            if (ixPluginAlbumsETag != -1) {
                mETagAlbumsIn = cl.getString(ixPluginAlbumsETag);
            }
            if (ixPluginContactsSharedAlbumsETag != -1) {
                mETagContactsSharedAlbumsIn = cl.getString(ixPluginContactsSharedAlbumsETag);
            }
            if (ixPluginMePhotosETag != -1) {
                mETagMePhotosIn = cl.getString(ixPluginMePhotosETag);
            }
            if (ixPluginMeVideosETag != -1) {
                mETagMeVideosIn = cl.getString(ixPluginMeVideosETag);
            }
            if (ixPluginContactsRecentPhotosETag != -1) {
                mETagContactsRecentPhotosIn = cl.getString(ixPluginContactsRecentPhotosETag);
            }
            if (ixPluginContactsRecentVideosETag != -1) {
                mETagContactsRecentVideosIn = cl.getString(ixPluginContactsRecentVideosETag);
            }
            if (ixPluginLibraryPhotosETag != -1) {
                mETagLibraryPhotosIn = cl.getString(ixPluginLibraryPhotosETag);
            }
            if (ixPluginLibraryVideosETag != -1) {
                mETagLibraryVideosIn = cl.getString(ixPluginLibraryVideosETag);
            }
        } else {
            // Reached only for an empty cursor; the ETag fields then keep their earlier values.
            Logger.d(MessageFormat.format("Plugin {0} is not in database", mTitle));
        }
    }

    @Override
    ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("online_id", mOnlineId);
        values.put("name", mTitle);
        // Each capability becomes 1 or 0; for example, a plugin with likes but no comments writes
        // supports_likes 1 and supports_comments 0.
        values.put("supports_comments", mImplementsComments ? 1 : 0);
        values.put("supports_likes", mImplementsLikes ? 1 : 0);
        values.put("supports_delete", mImplementsDelete ? 1 : 0);
        values.put("supports_add_to_album", mImplementsAddToAlbum ? 1 : 0);
        // Needs both the flag and non-null account data; AccountSyncData then adds user_id only
        // when it is non-null.
        if (mImplementsAccountDetails && mAccountSyncData != null) {
            mAccountSyncData.appendContentValues(values);
        }
        return values;
    }

    // Over-riding of the super class' code

    @Override
    Cursor queryDatabase(ContentResolver cr) {
        // Plugins are matched by online id alone; _id and the eight ETag columns come back.
        return cr.query(Plugins.URI, PROJ_DB_PLUGINS_IDS_AND_ETAGS,
                "online_id= ?", new String[] {
                    mOnlineId
                }, null);
    }

    // ETag getters

    String getETagAlbumsIn() {
        // Each getter returns the value loadData read, or null if none was loaded.
        return mETagAlbumsIn;
    }

    String getETagContactsRecentPhotosIn() {
        return mETagContactsRecentPhotosIn;
    }

    String getETagContactsRecentVideosIn() {
        return mETagContactsRecentVideosIn;
    }

    String getETagContactsSharedAlbumsIn() {
        return mETagContactsSharedAlbumsIn;
    }

    String getETagLibraryPhotosIn() {
        return mETagLibraryPhotosIn;
    }

    String getETagLibraryVideosIn() {
        return mETagLibraryVideosIn;
    }

    String getETagMePhotosIn() {
        return mETagMePhotosIn;
    }

    String getETagMeVideosIn() {
        return mETagMeVideosIn;
    }
}
